/*
 * Shows one server's log and polls it every second while the activity lives. onCreate takes the
 * server id from the launching intent and starts loader 1, whose background work sends a
 * getServerLog request through APITask. onLoadFinished renders the returned lines as HTML and
 * posts the reload runnable, which restarts loader 1, so each finished load schedules the next
 * until onDestroy removes the pending runnable. The menu opens LoginActivity in reconfig mode or
 * shows an about dialog with the installed version name.
 */
package com.jallatia.multicraftportable;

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

import com.jallatia.multicraftportable.tasks.APITask;

import java.util.HashMap;

import org.json.JSONObject;

public class ConsoleActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<JSONObject> {

    /**
     * Set in onCreate, but the loader reads the extra from the intent again rather than using this
     * field.
     */
    String serverID;
    /**
     * Counts renders that got through parsing; only the value 2 is acted on, so the view is
     * scrolled to the bottom once and later reloads keep the reader's scroll position.
     */
    int load = 0;

    //Reloads the log on the main thread, one second after each load; stopped at destroy
    final Handler handler = new Handler();
    final Runnable reload = new Runnable() {
        @Override
        public void run() {
            // restartLoader drops the old loader and builds a fresh one through onCreateLoader;
            // forceLoad is what starts it, because the anonymous loader does not override
            // onStartLoading.
            getSupportLoaderManager().restartLoader(1, null, ConsoleActivity.this).forceLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_console);

        serverID = getIntent().getStringExtra("serverID");

        // initLoader reuses loader 1 if it already exists; forceLoad starts the first fetch for
        // the same reason as in the reload runnable.
        getSupportLoaderManager().initLoader(1, null, this).forceLoad();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(reload);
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

        if (id == R.id.action_settings) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            // LoginActivity only checks that the "reconfig" extra is present; the string value is
            // never read.
            intent.putExtra("reconfig", "Auto fills in fields with current preferences");
            startActivity(intent);
            return true;
        }else if(id == R.id.action_about){
            try{
                LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Passing the decor view as parent supplies layout params while attachToRoot false
                // keeps the view out of the window, so the dialog can host it.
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
    public Loader<JSONObject> onCreateLoader(int i, Bundle bundle) {
        try{
            return new AsyncTaskLoader<JSONObject>(getApplicationContext()){
                @Override
                public JSONObject loadInBackground() {
                    JSONObject response = null;
                    try{
                        HashMap<String, String> data = new HashMap<String, String>();
                        // The "_MulticraftAPIMethod" entry names the panel call and "id" selects
                        // the server.
                        data.put("id", getIntent().getStringExtra("serverID"));
                        data.put("_MulticraftAPIMethod", "getServerLog");
                        response = new APITask(getApplicationContext()).execute(data).get();
                    }catch (Exception e){}
                    return response;
                }
            };
        }catch (Exception e){}
        // Reached only if building the loader throws.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> jsonObjectLoader, JSONObject data) {
        try{

            TextView console = (TextView)findViewById(R.id.large_console);

            String formatted = "";


            // Expects a response shaped like {"data":[{"line":"..."}]}; anything else throws into
            // the catch below.
            for(int i = 0; i<data.getJSONArray("data").length(); i++){
                String line = data.getJSONArray("data").getJSONObject(i).getString("line");
                // Drops the first five characters of each line, with Math.min guarding short ones:
                // "12345ready" becomes "ready", while "abc" becomes "" instead of throwing.
                line = line.substring(Math.min(5, line.length()));
                // Lines are joined with <br> because the text goes through Html.fromHtml, which
                // also interprets any markup inside the log lines.
                formatted += line + "<br>";
            }

            console.setText(Html.fromHtml(formatted));
            load+=1;
            if(load==2){
                //means that we're on the second load, so scroll it to the bottom
                ScrollView scroller = ((ScrollView)findViewById(R.id.console_scroller));
                scroller.fullScroll(View.FOCUS_DOWN);
            }
        }catch (Exception e){e.printStackTrace();}

        //Reloads after one second, also after a failed load, which keeps the last log on screen
        handler.postDelayed(reload, 1000);
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> jsonObjectLoader) {
    }
}
