/*
 * Turns fetched track info for one track into the activity's track-info fields and opens the
 * track-info dialog in place of the progress dialog.
 */
package com.britenia.mozika.rai.khalidmss;

final class Audio235623_TrackInfoListener implements TrackInfoListener {
     final AudioItem track;
     final Audio235623 activity;

    Audio235623_TrackInfoListener(Audio235623 activity, AudioItem item) {
        this.activity = activity;
        track = item;
    }

    /**
     * The progress dialog is removed before the track-info dialog is shown. Title and description
     * always come from the track. Artist, album and year come from info and are blanked when info
     * is null.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(Audio235623.DIALOG_GETTING_TRACK_INFO);
        // The activity's load task is cleared as soon as the answer arrives, before any field is
        // set.
        Audio235623.clearLoadTask(activity);
        activity.trackInfoTitle = track.title;
        // With a null info the dialog still opens, showing only the title and description.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every call.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        Audio235623.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // The track-info item is cleared only after all fields are in place, just before the
        // dialog is shown.
        Audio235623.clearTrackInfoItem(activity);
        activity.showDialog(Audio235623.DIALOG_TRACK_INFO);
    }
}
