package com.britenia.mozika.rai.khalidmss;

final class Audio235623$16 implements HtmlTruncator.Callback {
     final AudioItem track;
     final Audio235623 this$0;

    Audio235623$16(Audio235623 activity, AudioItem item) {
        this$0 = activity;
        track = item;
    }

    /**
     * Code -3 falls through to the return after storing the HTML. Code -2 and all other codes
     * return without storing anything.
     */
    @Override
    public final void onError(String s, int i) {
        // only codes -3 and -1 keep the failed HTML
        switch (i) {
            case -3: 
                this$0.lastBadHtml = s;
            case -2: 
            default:
                return;

            case -1: 
                this$0.lastBadHtml = s;
                break;
        }
    }

    @Override
    public final void onTruncated(TruncatedHtml result) {
        // The track captured at construction is passed along with the result.
        Audio235623.access$3300(this$0, track, result);
    }
}
