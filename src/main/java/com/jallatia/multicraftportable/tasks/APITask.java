package com.jallatia.multicraftportable.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

/*
    Runs a request to the panel's API in the background; get() gives the answer as JSON, or null if
    there was a problem. The request itself is the pocketpanel APITask's.
 */
public class APITask extends AsyncTask<HashMap<String, String>, Integer, JSONObject> {

    Context context;

    public APITask(Context context) {
        this.context = context;
    }

    @Override
    protected JSONObject doInBackground(HashMap<String, String>... params) {
        return new com.jallatia.pocketpanel.tasks.APITask(context).execute(params);
    }
}
