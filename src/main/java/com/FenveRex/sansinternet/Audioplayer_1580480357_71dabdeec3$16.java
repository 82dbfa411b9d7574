package com.FenveRex.sansinternet;

/**
 * Result forwarded with the item this listener was created for.
 */
final class Audioplayer_1580480357_71dabdeec3$16
    implements PlaylistFetcher.PlaylistListener
{
    final Audioplayer_1580480357_71dabdeec3 this$0;
    final AudioItem val$item;

    Audioplayer_1580480357_71dabdeec3$16(Audioplayer_1580480357_71dabdeec3 audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onResult(PlaylistResult playlistresult)
    {
        Audioplayer_1580480357_71dabdeec3.access$3300(this$0, val$item, playlistresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message; all other status codes are ignored.
        if (i == -3 || i == -1)
        {
            this$0.errorMessage = s;
        }
    }
}
