/*
 * Dialog button handler that keeps a reference to the server list fragment and does nothing when
 * its button is clicked.
 */
package com.jallatia.pocketpanel;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final ServerListActivityFragment fragment;

    CancelClickListener(ServerListActivityFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        //Do nothing
    }
}
