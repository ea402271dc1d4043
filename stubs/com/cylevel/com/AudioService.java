// Stand-in for the player's AudioService, which is not part of this project: it only keeps the
// playlists that the playlist manager hands to its two hooks.
package com.cylevel.com;

public class AudioService {
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
