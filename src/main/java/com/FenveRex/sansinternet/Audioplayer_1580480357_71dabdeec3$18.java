package com.FenveRex.sansinternet;

final class Audioplayer_1580480357_71dabdeec3$18
    implements Runnable
{
    final Audioplayer_1580480357_71dabdeec3 this$0;
    final AudioItem val$item;

    Audioplayer_1580480357_71dabdeec3$18(Audioplayer_1580480357_71dabdeec3 audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    /**
     * Fallback with only the item's title and description. All other track fields are emptied so
     * no stale values from an earlier track show.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1580480357_71dabdeec3.access$5300(this$0);
        Audioplayer_1580480357_71dabdeec3.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackDescription = val$item.description;
        Audioplayer_1580480357_71dabdeec3.access$5100(this$0);
        this$0.trackInfoAvailable = true;
        this$0.showDialog(2);
    }
}
