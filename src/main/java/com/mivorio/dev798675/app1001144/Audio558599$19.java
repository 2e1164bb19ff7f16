package com.mivorio.dev798675.app1001144;

import android.widget.Toast;

final class Audio558599$19 implements Runnable {
    final Audio558599 outer;

    Audio558599$19(Audio558599 paramAudio558599) {
        this.outer = paramAudio558599;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
