package com.jallatia.pocketpanel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.internal.view.ContextThemeWrapper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jallatia.pocketpanel.tasks.APITask;
import com.jallatia.pocketpanel.util.BrandingUtils;
import com.jallatia.pocketpanel.util.PurchaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for one server. Loader 0 fetches its status, config, log, chat and backup data, and each
 * load after a successful first one schedules the next one two seconds later. The seek bar
 * listener keeps the RAM hint in step with the slider.
 */
public class ServerActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<JSONObject>, SeekBar.OnSeekBarChangeListener {

    PurchaseHelper helper;

    /**
     * Replaced in onCreate by the "serverID" extra. If that extra is absent, getStringExtra
     * returns null and null replaces this default.
     */
    String id = "1";
    /**
     * Stays true until the first load completes. It gates the one-time setup and the error screen.
     */
    boolean firstLoad = true;
    SharedPreferences settings;

    /**
     * Written on the loader thread on every fetch. The players dialog reads the player list from
     * it.
     */
    JSONObject lastFetch;
    /**
     * The Server config object from the first load. Later reloads never refresh it; the settings
     * button compares edits against it and records each value it sends.
     */
    JSONObject cachedData;

    /**
     * Restarts loader 0 on the main thread, two seconds after each load; stopped at destroy.
     */
    final Handler reload = new Handler();
    final Runnable restart = new Runnable() {
        @Override
        public void run() {
            getSupportLoaderManager().restartLoader(0, null, ServerActivity.this).forceLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be set before initLoader, because the loader reads id when it builds each request.
        this.id = getIntent().getStringExtra("serverID");
        super.onCreate(savedInstanceState);
        // Set before setContentView so the inflated layout uses this theme.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_single_server);
        BrandingUtils.brand(getSupportActionBar(), getResources(), this);

        this.helper = new PurchaseHelper(this);
        this.settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // This loader does not start itself, so forceLoad is what actually runs loadInBackground.
        getSupportLoaderManager().initLoader(0, null, this).forceLoad();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.helper.destroy();
        reload.removeCallbacks(restart);
    }

    /**
     * Called once, from the first onLoadFinished, after the panel views exist. Listeners read
     * cachedData at click time, not when they are attached.
     */
    public void setupButtons() {

        //Grabs the buttons out of the view
        Button start = (Button) findViewById(R.id.server_start);
        Button stop = (Button) findViewById(R.id.server_stop);
        Button restart = (Button) findViewById(R.id.server_restart);
        Button suspend = (Button) findViewById(R.id.server_suspend);
        Button updateSettings = (Button) findViewById(R.id.update_settings);

        //Sets the settings update button
        updateSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                try {

                    //Sends the settings off to be updated if they changed
                    if(helper.hasPaid()){
                        EditText name = (EditText) findViewById(R.id.server_setting_name);
                        EditText players = (EditText) findViewById(R.id.server_setting_slots);
                        EditText port = (EditText) findViewById(R.id.server_setting_port);
                        EditText jar = (EditText) findViewById(R.id.server_setting_jar);
                        SeekBar ramSeeker = (SeekBar) findViewById(R.id.ram_seeker);

                        // Memory is in MB. If the hint no longer starts with the cached number,
                        // the slider was moved; for example, cached 1024 and a hint of
                        // "1024MB (1GB)" sends nothing.
                        int ram = cachedData.getInt("memory");

                        if(!cachedData.getString("name").equals(name.getText().toString())){
                            update(name.getText().toString(), "name");
                        }
                        if(!((TextView)findViewById(R.id.ram_hint)).getText().toString().startsWith(ram+"MB")){
                            // Progress counts 256 MB steps, so progress 6 sends "1536".
                            update(""+ramSeeker.getProgress()*256, "memory");
                        }
                        if(!players.getText().toString().equals(cachedData.getString("players"))){
                            update(players.getText().toString(), "players");
                        }
                        if(!port.getText().toString().equals(cachedData.getString("port"))){
                            update(port.getText().toString(), "port");
                        }
                        // When the config has no jarfile key, the jar field is always sent, even
                        // if empty.
                        if(!cachedData.has("jarfile") || !jar.getText().toString().equals(cachedData.getString("jarfile"))){
                            update(jar.getText().toString(), "jarfile");
                        }

                        // Shown as soon as the requests are started; their responses are never
                        // read.
                        Snackbar.make(v, "Server settings updated.", Snackbar.LENGTH_SHORT).show();
                    }

                } catch (Exception ex) {
                    // A failure here stops the remaining comparisons, so later fields are not sent
                    // and no snackbar appears.
                    ex.printStackTrace();
                }
            }

            //Updates a setting
            public void update(String value, String field) throws Exception {
                cachedData.put(field, value);
                HashMap<String, String> postValues = new HashMap<String, String>();
                postValues.put("id", id);
                postValues.put("_MulticraftAPIMethod", "updateServer");
                postValues.put("field", "'" + field + "'");
                postValues.put("value", "'" + value + "'");

                // Runs off the main thread, since Android rejects network calls there. The result
                // is discarded.
                new AsyncTask<HashMap<String, String>, Integer, JSONObject>() {
                    @Override
                    protected JSONObject doInBackground(HashMap<String, String>... maps) {
                        return new APITask(getApplicationContext()).execute(maps);
                    }
                }.execute(postValues);
            }
        });

        //Grabs the raw console element
        TextView console = (TextView) findViewById(R.id.console);

        //Adds the button functions to the top buttons
        start.setOnClickListener(generateButtonListener("started"));
        // The past-tense word is both the action key and the snackbar text.
        stop.setOnClickListener(generateButtonListener("stopped"));
        restart.setOnClickListener(generateButtonListener("restarted"));
        suspend.setOnClickListener(generateButtonListener("suspended"));

        //Sees if the console was clicked and if so opens the interactive console
        console.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ConsoleActivity.class);
                intent.putExtra("serverID", id);
                startActivity(intent);
            }
        });

        //Opens the same console in chat mode
        findViewById(R.id.chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ConsoleActivity.class);
                intent.putExtra("serverID", id);
                intent.putExtra("chat", true);
                startActivity(intent);
            }
        });

        // Kept so inner listeners can reach the activity, where this would be the listener.
        final ServerActivity activity = this;

        Button runCommand = (Button) findViewById(R.id.run_command);
        runCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(helper.hasPaid()){
                    new MaterialDialog.Builder(activity)
                            .title("Run command")
                            .content("Enter a console command:")
                            .positiveText("Run command")
                            .negativeText("Cancel")
                            .input("whitelist on", null, new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {
                                    if(!dialog.isCancelled()){
                                        String command = input.toString();
                                        HashMap<String, String> data = new HashMap<String, String>();
                                        data.put("_MulticraftAPIMethod", "sendConsoleCommand");
                                        // This request sends the server as "server_id" with any
                                        // '#' removed, unlike the other calls, which use "id".
                                        data.put("server_id", id.replace("#", ""));
                                        data.put("command", command);
                                        new AsyncTask<HashMap<String, String>, Integer, JSONObject >(){
                                            @Override
                                            protected JSONObject doInBackground(HashMap<String, String>... maps) {
                                                return new APITask(activity).execute(maps);
                                            }

                                            @Override
                                            protected void onPostExecute(JSONObject jsonObject) {
                                                // The root of an on-screen view gives the snackbar
                                                // an anchor.
                                                Snackbar.make(findViewById(R.id.ram_seeker).getRootView(), "Command executed", Snackbar.LENGTH_SHORT).show();
                                            }
                                        }.execute(data);
                                    }
                                }
                            }).show();
                }
            }
        });

        Button showPlayers = (Button) findViewById(R.id.show_players);
        showPlayers.setOnClickListener(new View.OnClickListener() {
            //Builds a string array of players currently on the server for use in the players popup
            public String[] getPlayers() {
                try {
                    List<String> names = new ArrayList<String>();
                    JSONArray playersFetch = lastFetch.getJSONObject("status").getJSONObject("data").getJSONArray("players");
                    for(int i = 0; i < playersFetch.length(); i++) {
                        names.add(playersFetch.getJSONObject(i).getString("name"));
                    }
                    String[] players = new String[names.size()];
                    return names.toArray(players);
                } catch (Exception ex){ return null; }
            }

            @Override
            public void onClick(View v) {
                ListView playerList = new ListView(getApplicationContext());
                ArrayAdapter playerAdapter = new ArrayAdapter(getApplicationContext(), R.layout.player_list_single, getPlayers());

                playerList.setAdapter(playerAdapter);
                // Uses the activity wrapped in the light dialog theme for the dialog window.
                AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(ServerActivity.this, R.style.AlertDialog_AppCompat_Light));
                alert.setTitle("Players").setView(playerList).show();
            }
        });
    }

    //Click listener generator for the state buttons
    public View.OnClickListener generateButtonListener(final String act) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Checks if user has paid
                if(helper.hasPaid()){

                    String msg = act;

                    //Starts to generate a http post request to the API
                    HashMap<String, String> data = new HashMap<String, String>();

                    // Suspend and resume share one button, chosen by its label. The label flips at
                    // once, before the server answers, and the next reload resets it from the
                    // "suspended" field. A label that is neither value puts no method.
                    if (act.equals("suspended")) {
                        Button suspend = (Button) findViewById(R.id.server_suspend);

                        Log.e("Suspend", "" + suspend.getText());

                        if (suspend.getText().toString().equals("SUSPEND")) {
                            data.put("_MulticraftAPIMethod", "suspendServer");
                            // The id is also sent under "stop" here and under "start" for resume,
                            // besides the "id" added below.
                            data.put("stop", id);
                            suspend.setText("RESUME");
                        } else if (suspend.getText().toString().equals("RESUME")) {
                            msg = "resumed";
                            data.put("_MulticraftAPIMethod", "resumeServer");
                            data.put("start", id);
                            suspend.setText("SUSPEND");
                        }

                    } else {
                        if (act.equals("started")) {
                            data.put("_MulticraftAPIMethod", "startServer");
                        }
                        if (act.equals("stopped")) {
                            data.put("_MulticraftAPIMethod", "stopServer");
                        }
                        if (act.equals("restarted")) {
                            data.put("_MulticraftAPIMethod", "restartServer");
                        }
                    }

                    //Adds the ID and sends the request to the API
                    data.put("id", id);
                    new AsyncTask<HashMap<String, String>, Integer, JSONObject>() {
                        @Override
                        protected JSONObject doInBackground(HashMap<String, String>... maps) {
                            return new APITask(getApplicationContext()).execute(maps);
                        }
                    }.execute(data);

                    //Shows the user that the request was accepted
                    Snackbar.make(getWindow().getDecorView().getRootView(), "Server "+msg+".", Snackbar.LENGTH_LONG).show();
                }
            }
        };
    }

    //Inflates the menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_single_server, menu);

        //Removes the delete button if they are not staff
        if(!hasStaff()){
            // Delete stays only for users whose preferences grant staff access.
            menu.removeItem(R.id.action_delete);
        }

        return true;
    }

    //Sees if a button in the menu was pressed
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local shadows the server id field, so the server id is read as this.id below.
        int id = item.getItemId();

        //Sends the user to the config screen to change the API settings
        if (id == R.id.action_settings) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.putExtra("reconfig", "Auto fills in fields with current preferences");
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_delete) {
            new MaterialDialog.Builder(this)
                .title("Deleting Server ID #"+this.id)
                .content("Are you sure?")
                .positiveText("Delete")
                .negativeText("Cancel")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        HashMap<String, String> data = new HashMap<String, String>();
                        data.put("_MulticraftAPIMethod", "deleteServer");
                        data.put("id", ServerActivity.this.id);
                        data.put("delete_dir", "no");
                        new AsyncTask<HashMap<String, String>, Integer, JSONObject >(){
                            @Override
                            protected JSONObject doInBackground(HashMap<String, String>... maps) {
                                return new APITask(getApplicationContext()).execute(maps);
                            }
                        }.execute(data);
                        // Closes the screen straight after starting the delete request, without
                        // waiting for its result.
                        finish();
                    }
                }).show();
            return true;
        }

        if (id == R.id.action_about) {
            try {
                LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The root is passed only for layout parameters. attachToRoot is false because the
                // dialog attaches the view.
                View layout = inflater.inflate(R.layout.popup_about, (ViewGroup) getWindow().getDecorView().getRootView(), false);

                PackageManager manager = getApplicationContext().getPackageManager();
                // A missing package throws, which the catch turns into an unhandled item.
                PackageInfo info = manager.getPackageInfo(getApplicationContext().getPackageName(), 0);
                ((TextView) layout.findViewById(R.id.version)).setText("Version " + info.versionName);
                new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog_AppCompat_Light)).setView(layout).show();
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int i, Bundle bundle) {

        //Loads all of the data for an individual server
        try {
            return new AsyncTaskLoader<JSONObject>(getApplicationContext()) {

                @Override
                public JSONObject loadInBackground() {

                    try {

                        //Initializes everything
                        JSONObject data = new JSONObject();
                        APITask api = new APITask(getApplicationContext());
                        HashMap<String, String> postValues = new HashMap<String, String>();

                        //Gets the status data
                        postValues.put("id", id);
                        // Asks for the player list, which getPlayers reads from
                        // status.data.players.
                        postValues.put("player_list", "1");
                        postValues.put("_MulticraftAPIMethod", "getServerStatus");
                        data.put("status", api.execute(postValues));

                        //Gets config data
                        postValues.clear();
                        postValues.put("id", id);
                        postValues.put("_MulticraftAPIMethod", "getServer");
                        api.execute(postValues);
                        data.put("data", api.execute(postValues));

                        //Gets the console
                        postValues.clear();
                        postValues.put("id", id);
                        postValues.put("_MulticraftAPIMethod", "getServerLog");
                        api.execute(postValues);
                        data.put("log", api.execute(postValues));

                        // Each line loses its first five characters, a shorter line all of
                        // them. Lines are joined
                        // with a marker because fromHtml collapses real newlines as whitespace;
                        // the marker is turned back into "\n" after decoding.
                        String fullLog = "";                                                                                           //Grabs the full log from the response
                        for(int i = 0; i < data.getJSONObject("log").getJSONArray("data").length(); i++){
                            String line = data.getJSONObject("log").getJSONArray("data").getJSONObject(i).getString("line");       //Grabs a line
                            fullLog +=  line.substring(Math.min(5, line.length())) + "*newline*";                                            //Cuts off the first five characters and puts in a new line marker (to be removed at the end)
                        }
                        fullLog = Html.fromHtml(fullLog).toString().replace("*newline*", "\n");                           //Removes special html characters
                        // Keeps the tail of the log. A 1500-character log keeps characters 500 to
                        // 1499.
                        if(fullLog.length() > 1000) fullLog = fullLog.substring(fullLog.length()-1000, fullLog.length());      //Keeps only the last 1000 characters
                        // Replaces the raw line array with {full_log}, which onLoadFinished reads.
                        data.getJSONObject("log").put("data", new JSONObject().put("full_log", fullLog) );              //Saves the data

                        //Gets the chat
                        postValues.clear();
                        postValues.put("id", id);
                        postValues.put("_MulticraftAPIMethod", "getServerChat");
                        api.execute(postValues);
                        data.put("chat", api.execute(postValues));

                        //Gets the FTP details
                        postValues.clear();
                        postValues.put("id", id);
                        postValues.put("_MulticraftAPIMethod", "getServerBackupStatus");
                        api.execute(postValues);
                        data.put("backup", api.execute(postValues));

                        //Creates a global reference to the last fetch and returns the data
                        lastFetch = data;

                        // The name is HTML-decoded here, so the name field and cachedData hold
                        // decoded text and the settings comparison uses that form.
                        String tempName = data.getJSONObject("data").getJSONObject("data").getJSONObject("Server").getString("name");
                        data.getJSONObject("data").getJSONObject("data").getJSONObject("Server").put("name", Html.fromHtml(tempName).toString());
                        return data;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return null;
                }
            };
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
        try {

            //Finds all of the settings inputs
            EditText name = (EditText) findViewById(R.id.server_setting_name);
            SeekBar ram = (SeekBar) findViewById(R.id.ram_seeker);
            EditText slots = (EditText) findViewById(R.id.server_setting_slots);
            EditText port = (EditText) findViewById(R.id.server_setting_port);
            EditText jar = (EditText) findViewById(R.id.server_setting_jar);

            // Listeners and field values are set only once, so reloads every two seconds do not
            // overwrite edits in progress.
            if (firstLoad) {

                //Initializes the RAM seeker, allowing it to update when the value changes
                ((SeekBar) findViewById(R.id.ram_seeker)).setOnSeekBarChangeListener(this);
                setupButtons();

                try {
                    //Reference to the useful data set, for speeding up this process
                    cachedData = data.getJSONObject("data").getJSONObject("data").getJSONObject("Server");
                } catch (Exception ex) {
                    Log.w("PocketPanel", data.toString());
                    // Rethrown so the outer catch shows the error screen on first load.
                    throw new Exception();
                }

                name.setText(cachedData.getString("name"));
                slots.setText(cachedData.getString("players"));
                port.setText(cachedData.getString("port"));
                jar.setText(cachedData.has("jarfile") ? cachedData.getString("jarfile") : "");

                int ramValue = cachedData.getInt("memory");
                // Rounds to the nearest 256 MB step: 1000 / 256 = 3.9, which becomes 4.
                ram.setProgress(Math.round(ramValue/256f));
                ((TextView) findViewById(R.id.ram_hint)).setText(ramValue+"MB ("+(ramValue/1024)+"GB)");
            }

            //Changes the player count for the server in the interface
            TextView countRaw = (TextView) findViewById(R.id.players);
            TextView address = (TextView) findViewById(R.id.server_address);
            Button showPlayers = (Button) findViewById(R.id.show_players);

            int count = data.getJSONObject("status").getJSONObject("data").getInt("onlinePlayers");
            int limit = data.getJSONObject("status").getJSONObject("data").getInt("maxPlayers");

            // With nobody online the players button cannot be clicked.
            showPlayers.setClickable(count != 0);

            countRaw.setText("Players (" + count + "/" + limit + ")");
            ProgressBar barRaw = (ProgressBar) findViewById(R.id.playerbar);
            //Shows the share of filled player slots as a percentage
            barRaw.setProgress(limit == 0 ? 0 : 100 * count / limit);

            //Splits the ip from the rest of the address and then assigns the port
            try {
                // Takes the host before the colon in the FTP address ("host:21" gives "host") and
                // appends the game port from the port field, which may hold an unsaved edit.
                String ip = data.getJSONObject("backup").getJSONObject("data").getString("ftp").split(":")[0];
                address.setText(ip + ":" + port.getText().toString());
            } catch (Exception ex) {
                address.setText("Unknown IP");
            }

            //Assigns the console
            TextView console = (TextView) findViewById(R.id.console);
            console.setText(data.getJSONObject("log").getJSONObject("data").getString("full_log"));

            //Changes the status of the server
            TextView status = (TextView) findViewById(R.id.server_status);

            //Grabs the image view for the status icon
            ImageView icon = (ImageView) findViewById(R.id.server_status_icon);

            //Changes the server interface to match the state
            if (data.getJSONObject("status").getJSONObject("data").getString("status").equals("online")) {
                status.setText("ONLINE");
                icon.setImageDrawable(getResources().getDrawable(R.drawable.image_online));
            } else {
                status.setText("OFFLINE");
                icon.setImageDrawable(getResources().getDrawable(R.drawable.image_offline));
            }

            //Changes suspend button to match the state
            Button suspendButton = (Button) findViewById(R.id.server_suspend);

            JSONObject server = data.getJSONObject("data").getJSONObject("data").getJSONObject("Server");

            // Re-read from the server on every reload. A missing key shows SUSPEND.
            if (server.has("suspended") && server.getInt("suspended") == 1) {
                suspendButton.setText("RESUME");
            } else {
                suspendButton.setText("SUSPEND");
            }

            //Changes the interface to match the permissions (staff users)
            if(!hasStaff()){
                suspendButton.setVisibility(View.GONE);
            }
            if(!hasStaff()){
                ram.setEnabled(false);
            }
            if(!hasStaff()){
                slots.setEnabled(false);
            }
            if(!hasStaff()){
                port.setEnabled(false);
            }
            if(!hasStaff()){
                jar.setEnabled(false);
            }

            //Checks if this was the first load
            if (firstLoad) {

                //Removes the wheel and shows the interface
                findViewById(R.id.progress_wheel).setVisibility(View.GONE);
                findViewById(R.id.serverPanel).setVisibility(View.VISIBLE);

                //Flags this (interface load)
                firstLoad = false;
            }

    } catch(Exception ex){

        //On the first load replaces the interface with an error message
        if(firstLoad){
            ex.printStackTrace();
            setContentView(R.layout.nothing_found);
            ((TextView)findViewById(R.id.errormessage)).setText("We weren't able to load this server. Check your internet connection, or try restarting the app.");
            //A failed first load schedules no reload
            return;
        }
    }

        //Tells the loader manager to reload after 2000 (2 seconds), also after a failed reload, which keeps the last data on screen
        reload.postDelayed(restart, 2000);
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {

    }

    //Refreshes the data when the activity is restarted
    @Override
    public void onRestart() {
        super.onRestart();
        // Fetches fresh data on return. If the reload chain is still running, this adds another
        // restart.
        getSupportLoaderManager().restartLoader(0, null, this).forceLoad();
    }

    //Sets the text above the RAM seeker to match the slider
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        ((TextView)findViewById(R.id.ram_hint)).setText((progress*256)+"MB ("+(progress*256)/1024+"GB)");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //Do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Staff access comes from the "pocketpanel.access" preference, false when unset.
     */
    public boolean hasStaff(){
        return settings.getBoolean("pocketpanel.access", false);
    }
}
