/*
 * Collects a panel URL, username and API key, stores them in the default SharedPreferences and
 * verifies them with a getUserId request before moving on to ServerListActivity. If a username is
 * already stored and no "reconfig" extra is present, the form is skipped entirely. Otherwise the
 * button checks the fields, locks them and starts loader 3 with the values. The loader saves the
 * settings and sends the request. onLoadFinished either opens the server list or unlocks the form,
 * removes the stored username and shows the error. The view field carries the clicked button to
 * onLoadFinished as the Snackbar anchor.
 */
package com.jallatia.multicraftportable;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.internal.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jallatia.multicraftportable.tasks.APITask;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<JSONObject> {

    /**
     * Assigned only in the click handler; onLoadFinished uses it as the Snackbar anchor, so it is
     * the button that started the request.
     */
    View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final Button getStarted = (Button)findViewById(R.id.get_started_button);
        final EditText url = (EditText)findViewById(R.id.url);
        final EditText username = (EditText)findViewById(R.id.username);
        final EditText key = (EditText)findViewById(R.id.api_key);

        // A stored username marks a verified login, because a failed check removes it again; the
        // reconfig extra forces the form even when one exists.
        if(settings.contains("pocketpanel.username")&&!getIntent().hasExtra("reconfig")){
            Intent intent = new Intent(getApplicationContext(), ServerListActivity.class);
            startActivity(intent);
            // finish keeps the login screen out of the back stack.
            finish();
        }else{
            if(getIntent().hasExtra("reconfig")){
                // In reconfig mode the fields are refilled with the stored values, or with "" for
                // any that were never saved.
                url.setText(settings.getString("pocketpanel.url", ""));
                username.setText(settings.getString("pocketpanel.username", ""));
                key.setText(settings.getString("pocketpanel.key", ""));
            }
            final LoginActivity activity = this;
            getStarted.setOnClickListener(new View.OnClickListener(){

                // True for empty or whitespace-only input, so "   " counts as missing.
                public boolean nothing(Editable i){
                    return i.toString().trim().equals("");
                }

                @Override
                public void onClick(final View v) {
                    view = v;
                    // The non-short-circuit | evaluates all three checks, which gives the same
                    // result as ||.
                    if(nothing(username.getText()) | nothing(url.getText()) | nothing(key.getText())){
                        Snackbar.make(v, "Please complete all of the fields!", Snackbar.LENGTH_SHORT).show();
                    }else{
                        // TYPE_NULL stops editing while the request runs; a failed result restores
                        // TYPE_CLASS_TEXT and makes the button clickable again.
                        url.setInputType(InputType.TYPE_NULL);
                        username.setInputType(InputType.TYPE_NULL);
                        key.setInputType(InputType.TYPE_NULL);
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url.getText().toString());
                        bundle.putString("username", username.getText().toString());
                        bundle.putString("key", key.getText().toString());
                        getStarted.setClickable(false);
                        // initLoader would keep an existing loader and its old arguments, so later
                        // attempts use restartLoader to pass the newly entered values; forceLoad
                        // is needed because the loader does not override onStartLoading.
                        if(getSupportLoaderManager().getLoader(3) == null){
                            getSupportLoaderManager().initLoader(3, bundle, activity).forceLoad();
                        }else{
                            getSupportLoaderManager().restartLoader(3, bundle, activity).forceLoad();
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if(id == R.id.action_about){
            try{
                LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View about = inflater.inflate(R.layout.about, (ViewGroup)getWindow().getDecorView().getRootView(), false);
                PackageManager manager = getApplicationContext().getPackageManager();
                PackageInfo info = manager.getPackageInfo(getApplicationContext().getPackageName(), 0);
                ((TextView)about.findViewById(R.id.version)).setText("Version "+info.versionName);
                new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog_AppCompat_Light)).setView(about).show();
                return true;
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int i, final Bundle args) {
        return new AsyncTaskLoader<JSONObject>(getApplicationContext()){
            @Override
            public JSONObject loadInBackground() {
                JSONObject response = null;
                try{
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = settings.edit();
                    // The settings are written before the request is sent; the request map itself
                    // carries only the method name and the username.
                    editor.putString("pocketpanel.username", args.getString("username"));
                    editor.putString("pocketpanel.key", args.getString("key"));
                    String url = args.getString("url");
                    if(!url.contains("http://") && !url.contains("https://")){
                        url = "http://"+url;
                    }
                    editor.putString("pocketpanel.url", url);
                    // apply updates the in-memory preferences at once, so the getString below
                    // already sees the username just stored.
                    editor.apply();

                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("_MulticraftAPIMethod", "getUserId");
                    data.put("name", settings.getString("pocketpanel.username", "username"));
                    response = new APITask(getApplicationContext()).execute(data).get();
                }catch (Exception e){e.printStackTrace();}
                return response;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> jsonObjectLoader, JSONObject data) {
        try{
            // Success needs a non-null response whose "success" flag is true; a response without
            // that key throws into the catch and shows the generic message.
            if(data != null && data.getBoolean("success")){
                //success

                Intent intent = new Intent(getApplicationContext(), ServerListActivity.class);
                startActivity(intent);
                finish();
            }else{
                EditText url = (EditText)findViewById(R.id.url);
                EditText username = (EditText)findViewById(R.id.username);
                EditText key = (EditText)findViewById(R.id.api_key);
                Button getStarted = (Button)findViewById(R.id.get_started_button);

                url.setInputType(InputType.TYPE_CLASS_TEXT);
                username.setInputType(InputType.TYPE_CLASS_TEXT);
                key.setInputType(InputType.TYPE_CLASS_TEXT);

                getStarted.setClickable(true);

                //The saved login failed, so the next start asks for it again
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove("pocketpanel.username").apply();

                // A null response means the request produced nothing. Otherwise the panel answered
                // with an error, and only the first entry of its "errors" array is logged and
                // shown.
                if(data==null){
                    Log.w("LoginActivity", "Invalid panel URL!");
                    Snackbar.make(view, "Invalid panel URL!", Snackbar.LENGTH_SHORT).show();
                }else{
                    Log.w("LoginActivity", ""+data.getJSONArray("errors").get(0));
                    Snackbar.make(view, ""+data.getJSONArray("errors").get(0), Snackbar.LENGTH_SHORT).show();
                }
            }
        }catch(Exception e){e.printStackTrace(); Snackbar.make(view, "Something went wrong, sorry.", Snackbar.LENGTH_SHORT).show();}
    }

    /**
     * Nothing is held from the loader's data, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<JSONObject> jsonObjectLoader) {

    }
}
