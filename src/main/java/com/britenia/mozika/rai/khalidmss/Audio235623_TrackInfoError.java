/*
 * Runs when fetching track info fails: it closes the activity's progress dialog and shows a long
 * toast with the failure message. Unlike the other track-info callbacks, it sets no track-info
 * fields and opens no dialog.
 */
package com.britenia.mozika.rai.khalidmss;

import android.widget.Toast;

final class Audio235623_TrackInfoError implements Runnable {
     final Audio235623 activity;

    Audio235623_TrackInfoError(Audio235623 activity) {
        this.activity = activity;
    }

    /**
     * This dismisses the progress dialog, which the other track-info callbacks also remove, and
     * then reports the failure.
     */
    @Override
    public final void run() {
        activity.removeDialog(Audio235623.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
