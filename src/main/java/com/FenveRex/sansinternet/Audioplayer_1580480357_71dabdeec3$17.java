package com.FenveRex.sansinternet;

final class Audioplayer_1580480357_71dabdeec3$17
    implements TrackInfoListener
{
    final Audioplayer_1580480357_71dabdeec3 this$0;
    final AudioItem val$item;

    Audioplayer_1580480357_71dabdeec3$17(Audioplayer_1580480357_71dabdeec3 audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    /**
     * Title and description always come from the item. A null trackinfo leaves artist, album and
     * genre empty rather than null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1580480357_71dabdeec3.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackDescription = val$item.description;
        Audioplayer_1580480357_71dabdeec3.access$5100(this$0);
        // Set before showDialog(2), so the dialog is built with track info marked available.
        this$0.trackInfoAvailable = true;
        Audioplayer_1580480357_71dabdeec3.access$5500(this$0);
        this$0.showDialog(2);
    }
}
