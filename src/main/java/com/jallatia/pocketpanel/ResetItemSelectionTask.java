package com.jallatia.pocketpanel;

import android.view.View;

import java.util.TimerTask;

/**
 * Runs on the Timer thread, so the view change is posted to the UI thread. The fragment must still
 * be attached when it fires.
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
        this.fragment.getActivity().runOnUiThread(new ResetItemSelectionRunnable(this));
    }
}
