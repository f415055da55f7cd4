package com.jallatia.pocketpanel;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.TimerTask;

/**
 * Runs two seconds after a tap, and posts the view change to the UI thread.
 */
class ResetItemSelectionTask extends TimerTask {
    final ServerListActivityFragment fragment;
    final View childView;

    ResetItemSelectionTask(ServerListActivityFragment fragment, View childView) {
        this.fragment = fragment;
        this.childView = childView;
    }

    @Override
    public void run() {
        //Deselect the row on the UI thread
        new Handler(Looper.getMainLooper()).post(new ResetItemSelectionRunnable(this));
    }
}
