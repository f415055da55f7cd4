/*
 * Positive-button handler for the create-server dialog: on click it reads the typed name, builds a
 * createServer request with that name and players set to 0, and sends it to the panel API through
 * APITask on an AsyncTask background thread.
 */
package com.jallatia.pocketpanel;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.EditText;

import com.jallatia.pocketpanel.tasks.APITask;

import java.util.HashMap;

import org.json.JSONObject;

class CreateServerClickListener implements DialogInterface.OnClickListener {
    final ServerListActivityFragment fragment;
    final EditText txtName;

    CreateServerClickListener(ServerListActivityFragment fragment, EditText txtName) {
        this.fragment = fragment;
        this.txtName = txtName;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // The name is read when the button is pressed, not when the listener is built.
        String serverName = this.txtName.getText().toString();

        //Setup the values which need to be sent off
        HashMap<String, String> params = new HashMap<>();
        params.put("_MulticraftAPIMethod", "createServer");
        params.put("name", serverName);
        params.put("players", "0");

        //Make a request to the API, off the main thread
        final Context context = this.fragment.getActivity();
        // The activity is taken before the task starts, so the background call uses the context
        // that was current at click time.
        new AsyncTask<HashMap<String, String>, Integer, JSONObject>() {
            @Override
            protected JSONObject doInBackground(HashMap<String, String>... maps) {
                return new APITask(context).execute(maps);
            }
        }.execute(params);
    }
}
