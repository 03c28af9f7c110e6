/*
 * Checks how many columns ColumnGridLayoutManager settles on after a real layout pass under a
 * given screen configuration. A shared helper builds the view tree and reads the span count,
 * optionally after detaching and reattaching the list.
 */
package com.elratec.dangdutkoploreligi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * Idling the main looper lets the layout pass run before the span count is read. With reattach
     * set, the list is swapped out for a plain View and back, and then laid out a second time.
     */
    private static int spanCountAfterLayout(boolean reattach) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        Host.idle();
        if (reattach) {
            activity.setContentView(new View(activity));
            activity.setContentView(recyclerView);
            Host.idle();
        }
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapePicksTheCountClosestToThePortraitColumnWidth() {
        // The expected 4 fits the test's name: two portrait columns across the 1080dp short side
        // are 540dp each, and 1920 / 540 ≈ 3.56 rounds to 4.
        assertEquals(4, spanCountAfterLayout(false));
        assertEquals(4, spanCountAfterLayout(true)); //* the minimum stays 2 when the view is attached again
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitKeepsTheMinimum() {
        assertEquals(2, spanCountAfterLayout(false));
    }
}
