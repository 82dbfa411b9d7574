/*
 * Immutable tag values; when made by TrackInfoTask, a missing tag is an empty string and never
 * null.
 */
package com.FenveRex.sansinternet;

/**
 * The tags read from a track's file.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
