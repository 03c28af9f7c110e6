package com.elratec.dangdutkoploreligi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager whose span count adapts to width. In landscape it picks the count whose
 * column width is closest to the reference width split into the minimum count. Otherwise it keeps
 * the minimum.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly and cleared on detach. With no view, computeSpanCount returns the minimum
     * unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int minSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return minSpanCount;
        }

        //If the RecyclerView width hasn't been set yet, use the minimum span count
        if (recyclerView.getWidth() == 0) {
            // The width is 0 before the first layout. The listener recomputes once layout is done
            // and removes itself, so it runs only once.
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return minSpanCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.isLandscape(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            // minSpanCount must be positive or these divisions fail. For example, a reference
            // width of 1080 with a minimum of 2 gives a target of 540. A width of 1920 gives 960,
            // 640, 480 and then 384 for counts 2 to 5. The differences are 420, 100, 60 and 156,
            // so the loop stops at 5 and picks 4.
            int targetColumnWidth = DisplayUtils.getReferenceWidth(context) / minSpanCount;
            int bestSpanCount = minSpanCount;
            int previousColumnWidthDifference = Integer.MAX_VALUE;

            // Try up to nine span counts from the minimum upwards to find the one producing
            // the column width closest to the width we really want
            for (int spanCountIndex = 0; spanCountIndex < 9; spanCountIndex++) {
                int spanCount = minSpanCount + spanCountIndex;

                // Calculate the column width difference from the one we want
                int columnWidth = recyclerViewWidth / spanCount;
                int columnWidthDifference = Math.abs(columnWidth - targetColumnWidth);

                // An equal difference neither updates nor stops the loop, so the smaller count
                // wins ties.
                if (columnWidthDifference < previousColumnWidthDifference) {
                    // The column width is closer to the one we want so use this span count
                    previousColumnWidthDifference = columnWidthDifference;
                    bestSpanCount = spanCount;
                }
                else if (columnWidthDifference > previousColumnWidthDifference) {
                    // The column width difference is getting worse,
                    // so keep the best span count found so far
                    break;
                }
            }

            return bestSpanCount;
        }
        else {
            // Otherwise keep the minimum span count
            return minSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // spanCount holds the minimum, the count last passed to setSpanCount. The computed count
        // is set through super so that it does not replace the minimum.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Before JELLY_BEAN only the older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
