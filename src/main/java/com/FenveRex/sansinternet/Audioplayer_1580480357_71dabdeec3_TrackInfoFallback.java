/*
 * Posted by showTrackInfo to run 15 seconds after a tap unless the track-info listener cancels it
 * first, making this the path that stops waiting for tags.
 */
package com.FenveRex.sansinternet;

final class Audioplayer_1580480357_71dabdeec3_TrackInfoFallback
    implements Runnable
{
    final Audioplayer_1580480357_71dabdeec3 activity;
    final AudioItem item;

    Audioplayer_1580480357_71dabdeec3_TrackInfoFallback(Audioplayer_1580480357_71dabdeec3 audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    /**
     * Fallback with only the item's title and description. All other track fields are emptied so
     * no stale values from an earlier track show.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1580480357_71dabdeec3.cancelFallback(activity);
        // The tag reader is stopped because its result is no longer awaited.
        Audioplayer_1580480357_71dabdeec3.cancelTrackInfoTask(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackDescription = item.description;
        // Without this, Activity would reuse dialog 2 as built for an earlier tap and show that
        // track's old title and text.
        Audioplayer_1580480357_71dabdeec3.removeTrackInfoDialog(activity);
        activity.trackInfoAvailable = true;
        activity.showDialog(2);
    }
}
