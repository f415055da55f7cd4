package com.jallatia.pocketpanel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.internal.view.ContextThemeWrapper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jallatia.pocketpanel.tasks.APITask;
import com.jallatia.pocketpanel.util.BrandingUtils;

import java.util.HashMap;

import org.json.JSONObject;

//A simple console "emulator" which loads the log each second
public class ConsoleActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<String> {

    String serverID;
    int load = 0;
    //Runs the reloads on the main thread; stopped at destroy
    final Handler reload = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_console);

        //Applies the apps branding to the ActionBar
        BrandingUtils.brand(getSupportActionBar(), getResources(), ConsoleActivity.this);

        serverID = getIntent().getStringExtra("serverID");

        getSupportLoaderManager().initLoader(1, null, this).forceLoad();

        //If it is the chat page rather than the console, change its colours
        if(getIntent().hasExtra("chat")){
            findViewById(R.id.large_console).setBackgroundColor(getResources().getColor(R.color.white));
            ((TextView) findViewById(R.id.large_console)).setTextColor(getResources().getColor(R.color.secondary));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        reload.removeCallbacksAndMessages(null);
    }

    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_console, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent ints = new Intent(getApplicationContext(), LoginActivity.class);
            ints.putExtra("reconfig", "Auto fills in fields with current preferences");
            startActivity(ints);
            return true;
        }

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
    public Loader<String> onCreateLoader(final int id, final Bundle args) {
        AsyncTaskLoader<String> loader = null;

        try{
            //Initialize the custom loader
            loader = new AsyncTaskLoader<String>(getApplicationContext()) {
                @Override
                public String loadInBackground() {
                    String data = null;

                    try{
                        //Creates key-value pairs to send via the API_TASK wrapper
                        HashMap<String, String> dataMap = new HashMap<String, String>();
                        dataMap.put("id", getIntent().getStringExtra("serverID"));
                        dataMap.put("_MulticraftAPIMethod", getIntent().hasExtra("chat") ? "getServerChat" : "getServerLog");

                        //Creates a new API_TASK wrapper and executes with the defined data set
                        APITask api = new APITask(getApplicationContext());
                        JSONObject json = api.execute(dataMap);

                        String log = "";

                        //Reads each log entry and formats it into a line separated list
                        for(int i = 0; i < json.getJSONArray("data").length(); i++){
                            String line = json.getJSONArray("data").getJSONObject(i).getString("line");
                            log = log + line.substring(Math.min(5, line.length())) + "<br>";
                        }

                        //Converts the html to plain text
                        data = Html.fromHtml(log).toString();

                    }catch(Exception ex){
                        //There was a problem, nothing will be returned
                    }

                    return data;
                }
            };
        }catch(Exception ex){
            //There was a problem creating the loader, null is returned
        }

        //Return the loader to be run by the LoaderManager
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<String> stringLoader, String text) {
        //Attempt to update the console's content
        try{
            final TextView console = (TextView) findViewById(R.id.large_console); //Fetches the TextView for ease of use

            console.setText(text); //Sets the text to the log

            load++;

            if(load == 2){
                ((ScrollView) findViewById(R.id.console_scroller)).fullScroll(View.FOCUS_DOWN);
            }

            final ConsoleActivity activity = this;

            //Reloads the log after 1 second
            reload.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSupportLoaderManager().restartLoader(1, null, activity).forceLoad();
                }
            }, 1000);

        }catch(Exception ex){
            //There was a problem updating the console
            ex.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<String> stringLoader) {
        //Nothing is needed here, onLoadFinished() takes care of everything
    }
}
