package com.britenia.mozika.rai.khalidmss;

final class Audio235623$17 implements TrackInfoListener {
     final AudioItem track;
     final Audio235623 this$0;

    Audio235623$17(Audio235623 activity, AudioItem item) {
        this$0 = activity;
        track = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
     * track. Artist, album and year come from info and are blanked when info is null.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        Audio235623.access$5300(this$0);
        this$0.trackInfoTitle = track.title;
        if (info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every call.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = track.description;
        Audio235623.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio235623.access$5500(this$0);
        this$0.showDialog(2);
    }
}
