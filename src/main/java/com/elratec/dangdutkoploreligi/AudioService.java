/*
 * Keeps the most recent playlist from the playlist manager in a volatile static field. Loading and
 * expanding both just replace it, so the last call wins.
 */
package com.elratec.dangdutkoploreligi;

/**
 * Stand-in for the app's player service, which is not part of these sources: the playlist manager
 * hands it each playlist it loads or expands, and it keeps the last one for playback.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() { }

    public static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
