package com.britenia.mozika.rai.khalidmss;

final class Audio235623$18 implements Runnable {
     final AudioItem track;
     final Audio235623 this$0;

    Audio235623$18(Audio235623 activity, AudioItem item) {
        this$0 = activity;
        track = item;
    }

    /**
     * This is the fallback when no track info is available. Only the title and description come
     * from the track, and every other field is blanked before dialog 2 is shown.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio235623.access$5300(this$0);
        Audio235623.access$5500(this$0);
        this$0.trackInfoTitle = track.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = track.description;
        Audio235623.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
