/*
 * Receives the tags read for one tapped item. If it arrives first, it closes the progress dialog
 * and cancels the timeout fallback. It then copies the item's title and description, plus any
 * artist, album and genre, into the screen's fields and shows dialog 2.
 */
package com.FenveRex.sansinternet;

final class Audioplayer_1580480357_71dabdeec3_TrackInfoListener
    implements TrackInfoListener
{
    final Audioplayer_1580480357_71dabdeec3 activity;
    final AudioItem item;

    Audioplayer_1580480357_71dabdeec3_TrackInfoListener(Audioplayer_1580480357_71dabdeec3 audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    /**
     * Title and description always come from the item. A null trackinfo leaves artist, album and
     * genre empty rather than null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        // Canceled at once, so the fallback cannot run later and replace these values with the
        // item's plain info.
        Audioplayer_1580480357_71dabdeec3.cancelFallback(activity);
        activity.trackTitle = item.title;
        if (trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackGenre = trackinfo.genre;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        // The comment field is blank on this path whether or not tags were read.
        activity.trackComment = "";
        activity.trackDescription = item.description;
        Audioplayer_1580480357_71dabdeec3.removeTrackInfoDialog(activity);
        // Set before showDialog(2), so the dialog is built with track info marked available.
        activity.trackInfoAvailable = true;
        Audioplayer_1580480357_71dabdeec3.cancelTrackInfoTask(activity);
        activity.showDialog(2);
    }
}
