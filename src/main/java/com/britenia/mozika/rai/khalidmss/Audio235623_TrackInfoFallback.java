/*
 * Shows the track-info dialog for one track without fetched details, after clearing the activity's
 * pending load and its track-info item.
 */
package com.britenia.mozika.rai.khalidmss;

final class Audio235623_TrackInfoFallback implements Runnable {
     final AudioItem track;
     final Audio235623 activity;

    Audio235623_TrackInfoFallback(Audio235623 activity, AudioItem item) {
        this.activity = activity;
        track = item;
    }

    /**
     * This is the fallback when no track info is available. Only the title and description come
     * from the track, and every other field is blanked before the track-info dialog is shown.
     */
    @Override
    public final void run() {
        activity.removeDialog(Audio235623.DIALOG_GETTING_TRACK_INFO);
        Audio235623.clearLoadTask(activity);
        // Unlike the listener, this clears the track-info item before the fields are set rather
        // than just before the dialog opens.
        Audio235623.clearTrackInfoItem(activity);
        activity.trackInfoTitle = track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        // The scroll is reset and showingTrackInfo is set before showDialog, so the dialog opens
        // at the top with the flag already true.
        Audio235623.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio235623.DIALOG_TRACK_INFO);
    }
}
