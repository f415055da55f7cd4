package com.jallatia.pocketpanel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.internal.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jallatia.pocketpanel.tasks.APITask;

import java.util.HashMap;

import org.json.JSONObject;

/*
    The LoginActivity class handles the first screen the user sees as well as the re-configuration screen.
 */
public class LoginActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<JSONObject> {

    View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        final Button getStarted = (Button) findViewById(R.id.get_started_button);
        final EditText url = (EditText) findViewById(R.id.url);
        final EditText username = (EditText) findViewById(R.id.username);
        final EditText key = (EditText) findViewById(R.id.api_key);

        if (settings.contains("pocketpanel.id") && !getIntent().hasExtra("reconfig")) {
            //If a login was verified (the user's id is saved), go straight to the menu
            Intent ints = new Intent(getApplicationContext(), MenuActivity.class);
            startActivity(ints);
            finish();
        } else {
            //If it is the reconfiguration screen, autofill the previous values
            if (getIntent().hasExtra("reconfig")) {
                url.setText(settings.getString("pocketpanel.url", ""));
                username.setText(settings.getString("pocketpanel.username", ""));
                key.setText(settings.getString("pocketpanel.key", ""));
            }

            final LoginActivity activity = this;

            getStarted.setOnClickListener(new View.OnClickListener() {
                public boolean nothing(Editable e) {
                    return e.toString().trim().equals("");
                }

                @Override
                public void onClick(View v) {
                    view = v;

                    //Checks to make sure every field is filled in
                    if (nothing(username.getText()) | nothing(url.getText()) | nothing(key.getText())) {
                        Snackbar.make(v, "Please complete all of the fields!", Snackbar.LENGTH_SHORT)
                                .show();
                    }
                    //Checks to make sure the user has included the http:// or https://
                    else if(!url.getText().toString().contains("http://") && !url.getText().toString().contains("https://")){
                        url.setError("Please include the http:// or https:// prefix");
                    }

                    //If it is all OK, the http request should take place
                    else {
                        //Disables input
                        url.setInputType(InputType.TYPE_NULL);
                        username.setInputType(InputType.TYPE_NULL);
                        key.setInputType(InputType.TYPE_NULL);

                        //Defines a bundle to send
                        final Bundle bundle = new Bundle();
                        bundle.putString("url", url.getText().toString());
                        bundle.putString("username", username.getText().toString());
                        bundle.putString("key", key.getText().toString());

                        getStarted.setClickable(false);

                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("pocketpanel.httpsBypass", false);
                        editor.apply();

                        login(bundle, activity);
                    }
                }
            });

            if (!getIntent().hasExtra("reconfig")) {
                Intent ints = new Intent(getApplicationContext(), IntroActivity.class);
                startActivity(ints);
            }
        }
    }

    //Used to start the loader
    public void login(Bundle bundle, LoaderManager.LoaderCallbacks callbacks){
        if(getSupportLoaderManager().getLoader(3) != null){
            getSupportLoaderManager().restartLoader(3, bundle, callbacks).forceLoad();
        }else{
            getSupportLoaderManager().initLoader(3, bundle, callbacks).forceLoad();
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
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.popup_about, (ViewGroup) getWindow().getDecorView().getRootView(), false);

                PackageManager manager = getApplicationContext().getPackageManager();
                PackageInfo info = manager.getPackageInfo(getApplicationContext().getPackageName(), 0);

                ((TextView) popupView.findViewById(R.id.version)).setText("Version "+info.versionName);

                new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog_AppCompat_Light))
                        .setView(popupView)
                        .show();

                return true;
            }catch(Exception ex){
                ex.printStackTrace();
                return false;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int id, final Bundle args) {
        //Defines the loader that will be used to fetch the JSONObject
        return new AsyncTaskLoader<JSONObject>(getApplicationContext()) {
            @Override
            public JSONObject loadInBackground() {

                JSONObject data = null;

                try {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = settings.edit();

                    //Saves the values if they have been sent, otherwise assumes they are already saved
                    //New values stay unverified (no user id saved) until the request succeeds
                    if (args.containsKey("username")) {
                        editor.remove("pocketpanel.id");
                        editor.putString("pocketpanel.username", args.getString("username"));
                    }
                    if (args.containsKey("key")) {
                        editor.putString("pocketpanel.key", args.getString("key"));
                    }
                    if (args.containsKey("url")) {
                        editor.putString("pocketpanel.url", args.getString("url"));
                    }
                    editor.apply();

                    //Creates a new API task to load the current users details
                    APITask auth = new APITask(getApplicationContext());

                    //Creates a new key set of values to send to the API_TASK wrapper
                    HashMap<String, String> map = new HashMap<>();
                    map.put("_MulticraftAPIMethod", "getCurrentUser");
                    map.put("name", settings.getString("pocketpanel.username", "username"));

                    //Saves the user information, the function returns null if there is a problem
                    data = auth.execute(map);

                    if(data == null){
                        //Nothing answered: null, as the panel URL is wrong, unless HTTPS validation failed
                        if(!auth.isFailedHTTPSValidation()){
                            return null;
                        }
                        data = new JSONObject();
                    }

                    //Stores whether or not the API failed HTTPS validation with the JSON
                    data.put("failedHTTPS", auth.isFailedHTTPSValidation());

                } catch (Exception e) {
                   e.printStackTrace();
                   data = null;
                }

                //Null if there was a problem
                return data;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> jsonObjectLoader, JSONObject data) {
        EditText url = (EditText) findViewById(R.id.url);
        EditText username = (EditText) findViewById(R.id.username);
        EditText key = (EditText) findViewById(R.id.api_key);
        final Button getStarted = (Button) findViewById(R.id.get_started_button);

        //Re-enables input
        url.setInputType(InputType.TYPE_CLASS_TEXT);
        username.setInputType(InputType.TYPE_CLASS_TEXT);
        key.setInputType(InputType.TYPE_CLASS_TEXT);

        getStarted.setClickable(true);

        try{
            //If there wasn't any errors with the request and data is not null
            if (data != null && (!data.has("success") || data.getBoolean("success")) && (!data.has("failedHTTPS") || !data.getBoolean("failedHTTPS"))) {

                //Get the shared preferences and create an editor
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = settings.edit();

                //Store the id and permission level of the User if no errors have occurred
                JSONObject user = data.getJSONObject("data").getJSONObject("User");
                editor.putString("pocketpanel.id", user.getString("id"));
                editor.putBoolean("pocketpanel.access", user.getString("global_role").equalsIgnoreCase("superuser"));
                editor.apply();

                //Launch the menu activity
                Intent ints = new Intent(getApplicationContext(), MenuActivity.class);
                startActivity(ints);
                finish();

            }
            //If data is null it means that there was a problem with the URL - nothing was returned by the loader
            else if(data == null){
                Snackbar.make(view, "Invalid panel URL!", Snackbar.LENGTH_SHORT).show();
            }
            //If the problem wasn't with the API request but it is with the security of the URL...
            else if(data.getBoolean("failedHTTPS")){
                final LoginActivity activity = this;

                new MaterialDialog.Builder(this)
                        .title("HTTPS validation failed")
                        .content("Skip validation? (dangerous)")
                        .positiveText("Skip")
                        .negativeText("Cancel")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putBoolean("pocketpanel.httpsBypass", true);
                                editor.apply();

                                login(new Bundle(), activity);
                            }
                        })
                        .show();
            }
            //If there is a problem with the request
            else{
                //Checks for a specific "No such API function" error and replaces it with something a little easier to understand
                if(data.getJSONArray("errors").get(0).toString().contains("No such API function")){
                    data.getJSONArray("errors").put(0, "MultiCraft 2.0 required - speak to your host!");
                }

                //Displays the first error to the user
                Snackbar.make(view, Html.fromHtml(data.getJSONArray("errors").get(0).toString()).toString(), Snackbar.LENGTH_SHORT).show();
            }
        }catch(Exception ex){
            //If there is a problem it should always be due to the panel URL and should be displayed to the user
            ex.printStackTrace();
            Snackbar.make(view, "Unknown error (check panel URL)", Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> jsonObjectLoader) {
        //Nothing needs done, already handled by onLoadFinished()
    }
}
