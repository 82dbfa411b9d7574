/*
 * Built by Audioplayer_1580480357_71dabdeec3 for its PlaylistFetcher. A result goes straight to
 * the base screen's showPlaylist, which replaces the list. A kept error message overwrites
 * errorMessage, and nothing in this class shows it.
 */
package com.FenveRex.sansinternet;

/**
 * Result forwarded with the item this listener was created for.
 */
final class Audioplayer_1580480357_71dabdeec3_PlaylistListener
    implements PlaylistFetcher.PlaylistListener
{
    final Audioplayer_1580480357_71dabdeec3 activity;
    final AudioItem item;

    Audioplayer_1580480357_71dabdeec3_PlaylistListener(Audioplayer_1580480357_71dabdeec3 audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResult(PlaylistResult playlistresult)
    {
        Audioplayer_1580480357_71dabdeec3.showPlaylist(activity, item, playlistresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep the message; all other status codes are ignored.
        if (code == -3 || code == -1)
        {
            activity.errorMessage = message;
        }
    }
}
