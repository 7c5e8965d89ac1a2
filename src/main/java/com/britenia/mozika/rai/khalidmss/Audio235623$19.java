package com.britenia.mozika.rai.khalidmss;

import android.widget.Toast;

final class Audio235623$19 implements Runnable {
     final Audio235623 this$0;

    Audio235623$19(Audio235623 activity) {
        this$0 = activity;
    }

    /**
     * This dismisses dialog 3, which the other track-info callbacks also remove, and then reports
     * the failure.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
