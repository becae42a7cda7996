/*
 * Holds the player's current playlist in one volatile static field, set by either hook the
 * playlist manager calls; the volatile write makes the latest playlist visible to other threads.
 */
package com.renvetro.ahmad;

/**
 * Stand-in for the app's player, which is not part of this project: only the two hooks that the
 * playlist manager calls. Each keeps the playlist it is handed as the player's current one.
 */
public final class AudioService {

    /** The player's current playlist. */
    static volatile Playlist currentPlaylist;

    /**
     * Only static members, so the class is never instantiated.
     */
    private AudioService() {
    }

    /**
     * Called by the playlist manager after a playlist is loaded.
     *
     * @param playlist The loaded playlist.
     */
    static void onPlaylistLoaded(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * Called by the playlist manager after a playlist is expanded.
     *
     * @param playlist The expanded playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {

        currentPlaylist = playlist;
    }
}
