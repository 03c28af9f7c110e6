package com.elratec.dangdutkoploreligi;

/**
 * The playback side as the playlist manager reaches it: it keeps the playlist it was last given,
 * for playback. Playback itself is not part of these sources.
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
