/*
 * Receives the outcome of truncating the HTML of one track: success shows that track's info on the
 * activity, and some failures record the rejected HTML in the activity's lastBadHtml.
 */
package com.britenia.mozika.rai.khalidmss;

final class Audio235623_HtmlTruncatorCallback implements HtmlTruncator.Callback {
     final AudioItem track;
     final Audio235623 activity;

    Audio235623_HtmlTruncatorCallback(Audio235623 activity, AudioItem item) {
        this.activity = activity;
        track = item;
    }

    /**
     * Code -3 falls through to the return after storing the HTML. Code -2 and all other codes
     * return without storing anything.
     */
    @Override
    public final void onError(String html, int code) {
        // only codes -3 and -1 keep the failed HTML
        switch (code) {
            case -3: 
                activity.lastBadHtml = html;
            case -2: 
            default:
                return;

            // Example: onError(html, -2) or onError(html, 7) leaves lastBadHtml as it was, while
            // -1 and -3 both overwrite it.
            case -1: 
                activity.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onTruncated(TruncatedHtml result) {
        // The track captured at construction is passed along with the result.
        Audio235623.showTrackInfo(activity, track, result);
    }
}
