/*
 * Shows and controls one server through the panel API: onCreate reads the server ID into the
 * static id, shows a loading layout and starts loader 0. The loader makes four blocking API calls
 * (status with player list, server data, log and backup status) and merges them into one
 * JSONObject, also kept in lastFetch. onLoadFinished swaps in the full layout on the first
 * success, wires the buttons and fills the settings form from cachedData. On every load it
 * refreshes the status card, player count, address, console and suspend label, then posts another
 * loader restart two seconds later. Button actions send parameter maps through APITask, picking
 * the call with the _MulticraftAPIMethod key.
 */
package com.jallatia.multicraftportable;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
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

import com.jallatia.multicraftportable.tasks.APITask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one server's status card, settings form, console and player list. Once the first load
 * succeeds, loader 0 is re-run every two seconds.
 */
public class ServerActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<JSONObject>, SeekBar.OnSeekBarChangeListener {
    
    //Is the first load for this server?
    boolean firstLoad = true;
    
    //Server ID
    static String id = "1";
        
    //Last fetched data
    JSONObject lastFetch;
    
    //Cached data
    JSONObject cachedData;
    
    /**
     * The ID must be stored before the loader starts, because loadInBackground reads the static
     * id; getStringExtra gives null when the intent has no serverID extra. The loading layout
     * stays up until onLoadFinished replaces it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Get the server ID from the intent if provided
        id = getIntent().getStringExtra("serverID");

        // The theme is set before super.onCreate so it applies to every view built afterwards.
        setTheme(R.style.AppTheme);
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.loading);
        
        // The loader built in onCreateLoader does not override onStartLoading, so forceLoad is
        // what starts the first fetch.
        getSupportLoaderManager().initLoader(0, null, this).forceLoad();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing all pending callbacks drops the queued two-second restart, so no loader restart
        // runs after the activity is destroyed.
        reload.removeCallbacksAndMessages(null);
    }
    
    //Sets up buttons and onClickListeners
    public void setupButtons() {
        // Called once, from the first successful onLoadFinished, after activity_single_server is
        // set; before that these findViewById calls would find nothing.
        Button start = (Button) findViewById(R.id.server_start);
        Button stop = (Button) findViewById(R.id.server_stop);
        Button restart = (Button) findViewById(R.id.server_restart);
        Button suspend = (Button) findViewById(R.id.server_suspend);
        
        Button save = (Button) findViewById(R.id.update_settings);
        
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any exception, such as a key missing from cachedData, is printed and the success
                // snackbar is skipped. Updates sent before the failure stay sent.
                try {
                    //Get all fields
                    EditText name = (EditText) findViewById(R.id.server_setting_name);
                    EditText players = (EditText) findViewById(R.id.server_setting_slots);
                    EditText port = (EditText) findViewById(R.id.server_setting_port);
                    EditText jarfile = (EditText) findViewById(R.id.server_setting_jar);
                    SeekBar ram = (SeekBar) findViewById(R.id.ram_seeker);

                    // The hint holds the stored memory until the seek bar moves, because
                    // onProgressChanged rewrites it. For example, with memory 1024 the hint reads
                    // "1024MB (1GB)"; moving the bar to 6 makes it "1536MB (1GB)", which no longer
                    // starts with "1024MB", so 1536 is sent.
                    int ramAmount = cachedData.getInt("memory");
                    
                    //Check each value and update if needed
                    if(!cachedData.getString("name").equals(name.getText().toString())) {
                        update(name.getText().toString(), "name");
                    }
                    
                    TextView hint = (TextView) findViewById(R.id.ram_hint);
                    if(!hint.getText().toString().startsWith(ramAmount + "MB")) {
                        update((ram.getProgress() * 256) + "", "memory");
                    }
                    
                    if(!players.getText().toString().equals(cachedData.getString("players"))) {
                        update(players.getText().toString(), "players");
                    }
                    
                    if(!port.getText().toString().equals(cachedData.getString("port"))) {
                        update(port.getText().toString(), "port");
                    }
                    
                    if(!jarfile.getText().toString().equals(cachedData.getString("jarfile"))) {
                        update(jarfile.getText().toString(), "jarfile");
                    }
                    
                    //Show a success message
                    Snackbar.make(v, "Server settings updated.", Snackbar.LENGTH_SHORT).show();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            
            // Both the field name and the value are sent wrapped in single quotes, e.g. field
            // 'port' and value '25565'. The value sent becomes the one compared against.
            public void update(String value, String key) throws Exception {
                cachedData.put(key, value);
                HashMap<String, String> map = new HashMap<>();
                map.put("id", id);
                map.put("_MulticraftAPIMethod", "updateServer");
                map.put("field", "'" + key + "'");
                map.put("value", "'" + value + "'");
                
                // Each changed field goes out as its own updateServer request. The request is not
                // awaited, so the snackbar appears before the server answers.
                new APITask(getApplicationContext()).execute(map);
            }
        });
        
        TextView console = (TextView) findViewById(R.id.console);
        
        // All four lifecycle buttons share generateButtonListener; the word passed in picks the
        // API method and fills the snackbar text.
        start.setOnClickListener(generateButtonListener("started"));
        stop.setOnClickListener(generateButtonListener("stopped"));
        restart.setOnClickListener(generateButtonListener("restarted"));
        suspend.setOnClickListener(generateButtonListener("suspended"));
        
        // Tapping the console preview opens the full console for the same server ID.
        console.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Open the ConsoleActivity
                Intent intent = new Intent(getApplicationContext(), ConsoleActivity.class);
                intent.putExtra("serverID", id);
                
                startActivity(intent);
            }
        });
        
        Button command = (Button) findViewById(R.id.run_command);
        command.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Generate the AlertDialog
                final EditText txtCommand = new EditText(getApplicationContext());
                
                txtCommand.setTextColor(getResources().getColor(R.color.black));
                txtCommand.setHint("For example, op <name>");
                txtCommand.setMaxLines(1);

                new AlertDialog.Builder(new ContextThemeWrapper(ServerActivity.this, R.style.AlertDialog_AppCompat_Light))
                        .setTitle("Run Command")
                        .setMessage("Enter a console command.")
                        .setView(txtCommand)
                        .setPositiveButton("Run Command", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //Get the command
                                String command = txtCommand.getText().toString();
                                
                                HashMap<String, String> map = new HashMap<>();
                                // This call passes the server under server_id rather than id.
                                map.put("server_id", id);
                                map.put("_MulticraftAPIMethod", "sendConsoleCommand");
                                map.put("command", command);
                                
                                //Run the command
                                new APITask(getApplicationContext()).execute(map);
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel needs no code, because the dialog dismisses itself when any button is
                    // pressed.
                    public void onClick(DialogInterface dialog, int what) {
                        
                    }
                }).show();
            }
        });
        
        Button players = (Button) findViewById(R.id.show_players);
        
        players.setOnClickListener(new View.OnClickListener() {
            
            // Names come from lastFetch, the most recent successful load, so the list can be up to
            // one reload cycle old. Any parse failure returns null.
            public String[] getPlayers() {
                String[] s = null;
                
                try {
                    List<String> names = new ArrayList<String>();
                    JSONArray players = lastFetch.getJSONObject("status").getJSONObject("data").getJSONArray("players");

                    for(int i = 0; i < players.length(); i++) {
                        names.add(players.getJSONObject(i).getString("name"));
                    }

                    s = new String[names.size()];
                    s = names.toArray(s);
                } catch(Exception e) {
                    
                }
                
                return s;
            }

            @Override
            public void onClick(View v) {
                ListView list = new ListView(getApplicationContext());
                
                // This dialog can only open when the last load reported players online, because
                // onLoadFinished makes the button unclickable at zero.
                list.setAdapter(new ArrayAdapter<>(getApplicationContext(), R.layout.player_list_single, getPlayers()));
                
                new AlertDialog.Builder(new ContextThemeWrapper(ServerActivity.this, R.style.AlertDialog_AppCompat_Light))
                        .setView(list)
                        .show();
            }
        });
    }
    
    /**
     * For "suspended" the button's current label decides the direction. For example, with the
     * label SUSPEND a click sends suspendServer, relabels the button RESUME and shows "Server
     * suspended.". The other three words each map to one method.
     */
    public View.OnClickListener generateButtonListener(final String status) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String action = status;
                HashMap<String, String> map = new HashMap<>();
                
                if(status.equals("suspended")) {
                    Button suspend = (Button) findViewById(R.id.server_suspend);
                    
                    Log.e("Suspend", suspend.getText() + "");
                    
                    if(suspend.getText().toString().equals("SUSPEND")) {
                        map.put("_MulticraftAPIMethod", "suspendServer");
                        // Besides the id added below, suspendServer also gets the ID under stop
                        // and resumeServer gets it under start.
                        map.put("stop", id);
                        
                        suspend.setText("RESUME");
                    } else if(suspend.getText().toString().equals("RESUME")) {
                        action = "resumed";
                        map.put("_MulticraftAPIMethod", "resumeServer");
                        map.put("start", id);
                        
                        suspend.setText("SUSPEND");
                    }
                } else {
                    if(status.equals("started")) {
                        map.put("_MulticraftAPIMethod", "startServer");
                    }
                    if(status.equals("stopped")) {
                        map.put("_MulticraftAPIMethod", "stopServer");
                    }
                    if(status.equals("restarted")) {
                        map.put("_MulticraftAPIMethod", "restartServer");
                    }
                }

                // The ID is added after the branches, so every action sends it.
                map.put("id", id);

                new APITask(getApplicationContext()).execute(map);
                
                // The snackbar shows as soon as the task is queued, not after the API result.
                Snackbar.make(getWindow().getDecorView().getRootView(), "Server " + action + ".", Snackbar.LENGTH_LONG).show();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_single_server, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    /**
     * Settings, delete and about are handled here; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // The local id hides the static server ID, which is why the delete branch writes
        // ServerActivity.id.
        boolean handled;

        if(id == R.id.action_settings) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            // Opens the login screen with a reconfig extra.
            intent.putExtra("reconfig", "Auto fills in fields with current preferences");
            
            startActivity(intent);
            
            handled = true;
        } else if(id == R.id.action_delete) {
            new AlertDialog.Builder(new ContextThemeWrapper(ServerActivity.this, R.style.Base_AlertDialog_AppCompat_Light))
                    .setTitle("Deleting Server ID #" + ServerActivity.id)
                    .setMessage("Are you sure?")
                    .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        
                        public void onClick(DialogInterface dialog, int whichButton) {
                            HashMap<String, String> map = new HashMap<>();

                            map.put("_MulticraftAPIMethod", "deleteServer");
                            map.put("id", ServerActivity.id);
                            // The activity finishes right after the delete request is queued,
                            // without waiting for the response.
                            map.put("delete_dir", "no");

                            new APITask(ServerActivity.this.getApplicationContext()).execute(map);

                            ServerActivity.this.finish();
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int what) {

                }
            }).show();
            
            handled = true;
        } else if(id == R.id.action_about) {
            // Any failure, such as the package lookup throwing, is printed and returns false
            // without showing a dialog.
            try {
                //Set up the layout
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The root is given only for layout parameters; passing false keeps the view
                // unattached so the dialog can host it.
                View about = inflater.inflate(R.layout.about, (ViewGroup) getWindow().getDecorView().getRootView(), false);

                //Get the version number
                PackageManager manager = getApplicationContext().getPackageManager();
                PackageInfo info = manager.getPackageInfo(getApplicationContext().getPackageName(), 0);

                //Insert the version number to the layout.
                TextView version = (TextView) about.findViewById(R.id.version);
                
                version.setText("Version " + info.versionName);

                //Show the dialog.
                new AlertDialog.Builder(new ContextThemeWrapper(ServerActivity.this, R.style.AlertDialog_AppCompat_Light))
                        .setView(about)
                        .show();
                
                handled = true;
            } catch(Exception e){
                e.printStackTrace();
                handled = false;
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The loader ID and args are ignored; every loader this activity creates runs the same
     * four-call fetch.
     */
    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        AsyncTaskLoader<JSONObject> load = null;
        
        try {
            load = new AsyncTaskLoader<JSONObject>(getApplicationContext()) {
                @Override
                public JSONObject loadInBackground() {                    
                    JSONObject json = null;
                    
                    try {
                        json = new JSONObject();

                        HashMap<String, String> map = new HashMap<>();

                        //Status (for top card)
                        map.put("id", ServerActivity.id);
                        map.put("player_list", "1");
                        map.put("_MulticraftAPIMethod", "getServerStatus");

                        // Each get() blocks this background thread until its APITask finishes, so
                        // the four requests run one after another.
                        JSONObject result = new APITask(getApplicationContext()).execute(map).get();

                        json.put("status", result);

                        // The map is reused, and clearing it keeps keys such as player_list out of
                        // the next call.
                        map.clear();

                        //Server data (for config)
                        map.put("id", ServerActivity.id);
                        map.put("_MulticraftAPIMethod", "getServer");

                        json.put("data", new APITask(getApplicationContext()).execute(map).get());

                        map.clear();

                        //Server Log (for console)
                        map.put("id", ServerActivity.id);
                        map.put("_MulticraftAPIMethod", "getServerLog");

                        json.put("log", new APITask(getApplicationContext()).execute(map).get());

                        map.clear();

                        //Backup data (for server IP)
                        map.put("id", ServerActivity.id);
                        map.put("_MulticraftAPIMethod", "getServerBackupStatus");

                        json.put("backup", new APITask(getApplicationContext()).execute(map).get());
                        
                        // lastFetch is written here on the loader thread and read by the players
                        // dialog on the main thread.
                        lastFetch = json;
                    } catch(Exception e) { json = null; }

                    // A null result makes onLoadFinished throw on its first data access, which
                    // sends it to its error path.
                    return json;
                }
            };
        } catch(Exception e) { }
        
        return load;
    }
    
    /**
     * Lets the reload Runnable, where this refers to the Runnable, pass the activity as loader
     * callbacks.
     */
    final ServerActivity activity = this;

    //Runs the reloads; stopped at destroy
    final Handler reload = new Handler();

    /**
     * The first successful load builds the screen and the form. Every load refreshes the status
     * views and schedules the next cycle.
     */
    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
        try {
            if(firstLoad) {
                // Only the first load swaps layouts; later loads update the existing views in
                // place.
                setContentView(R.layout.activity_single_server);
            }
            
            EditText name = (EditText) findViewById(R.id.server_setting_name);
            SeekBar ram = (SeekBar) findViewById(R.id.ram_seeker);
            EditText slots = (EditText) findViewById(R.id.server_setting_slots);
            EditText port = (EditText) findViewById(R.id.server_setting_port);
            EditText jar = (EditText) findViewById(R.id.server_setting_jar);
            
            // The form and listeners are set only once, so later reloads do not overwrite edits
            // the user has not saved.
            if(firstLoad) {
                //Set up the ram seeker listener
                ram.setOnSeekBarChangeListener(this);

                //Set up buttons
                setupButtons();
                
                //Set up values
                cachedData = data.getJSONObject("data");
                // cachedData ends up as the Server object under data.data, and the save button
                // compares against it and updates it.
                cachedData = cachedData.getJSONObject("data");
                cachedData = cachedData.getJSONObject("Server");
                
                name.setText(Html.fromHtml(cachedData.getString("name")));
                slots.setText(cachedData.getString("players"));
                port.setText(cachedData.getString("port"));
                jar.setText(cachedData.getString("jarfile"));

                int ramAmount = cachedData.getInt("memory");
                // The bar works in 256 MB steps with rounding: memory 1000 gives 1000/256 = 3.9,
                // which rounds to 4.
                ram.setProgress(Math.round(ramAmount / 256f));

                TextView hint = (TextView) findViewById(R.id.ram_hint);

                // The listener was attached before setProgress, so setProgress has already written
                // a stepped value into the hint. Writing the exact memory here makes the hint
                // start with the stored amount, which the save button checks. For example, 1000
                // shows "1000MB (0GB)" because the GB figure uses integer division.
                hint.setText(ramAmount + "MB (" + ramAmount / 1024 + "GB)");
            }

            //Set up the players button
            TextView players = (TextView) findViewById(R.id.players);
            TextView ip = (TextView) findViewById(R.id.server_address);
            Button showPlayers = (Button) findViewById(R.id.show_players);

            int count = data.getJSONObject("status").getJSONObject("data").getInt("onlinePlayers");
            int max = data.getJSONObject("status").getJSONObject("data").getInt("maxPlayers");

            // With no players online the button looks pressed and ignores clicks.
            showPlayers.setPressed(count == 0);
            showPlayers.setClickable(count != 0);

            players.setText("Players (" + count + "/" + max + ")");

            //Set up the player progress bar
            ProgressBar playerBar = (ProgressBar) findViewById(R.id.playerbar);

            // Integer percentage: 7 of 20 gives 700/20 = 35. A max of zero shows 0 instead of
            // dividing by zero.
            playerBar.setProgress(max == 0 ? 0 : 100 * count / max);

            //Set up the server address
            String host = data.getJSONObject("backup").getJSONObject("data").getString("ftp").split(":")[0];
            // The host is the part of the backup data's ftp value before the first colon, for
            // example "host:21" gives "host". It is joined with the port currently in the form
            // field, which may be an edit that has not been saved.
            ip.setText(host + ":" + port.getText().toString());

            //Set up the console
            TextView console = (TextView) findViewById(R.id.console);

            // Lines are joined with <br> because Html.fromHtml renders the text and ignores plain
            // line breaks.
            String log = "";

            for(int i = 0; i < data.getJSONObject("log").getJSONArray("data").length(); i++) {
                //Get the log row
                String raw = data.getJSONObject("log").getJSONArray("data").getJSONObject(i).getString("line");

                //Remove the time
                raw = raw.substring(Math.min(5, raw.length()));

                // The first five characters of each line (all of a shorter one) were dropped above.
                log += raw + "<br>";
            }

            console.setText(Html.fromHtml(log));

            //Set up the server status
            TextView status = (TextView) findViewById(R.id.server_status);
            ImageView image = (ImageView) findViewById(R.id.server_status_icon);

            // Any status other than exactly "online" shows as OFFLINE.
            if(data.getJSONObject("status").getJSONObject("data").getString("status").equals("online")) {
                status.setText("ONLINE");
                image.setImageDrawable(this.getResources().getDrawable(R.drawable.status_online));
            } else {
                status.setText("OFFLINE");
                image.setImageDrawable(this.getResources().getDrawable(R.drawable.status_offline));
            }

            //Set up suspend/resume button
            Button suspendButton = (Button) findViewById(R.id.server_suspend);

            // The label is reset from the server's suspended flag on each load, replacing the
            // local toggle made by the suspend button.
            if(data.getJSONObject("data").getJSONObject("data").getJSONObject("Server").getInt("suspended") == 1) {
                suspendButton.setText("RESUME");
            } else {
                suspendButton.setText("SUSPEND");
            }

            //Mark first load as finished.
            firstLoad = false;
        } catch(Exception e) {
            //Check if this is the first load. If so, show an error.
            if(firstLoad) {
                // On a first-load failure the error layout replaces the loading screen. Later
                // failures are swallowed, the previous screen stays, and the next reload is still
                // scheduled.
                setContentView(R.layout.nothing_found);

                TextView text = (TextView) findViewById(R.id.errormessage);
                text.setText("We weren't able to load this server. Check your internet connection, or try restarting the app.");

                //On a failed first load, don't schedule another reload.
                return;
            }
        }
        
        //Handle reloading in a few seconds (also after a failed reload)
        // A one-shot restart is posted each cycle, on the main thread, and runs once after 2000
        // ms. A failed first load ends the chain, and onRestart starts it again.
        reload.postDelayed(new Runnable() {
            @Override
            public void run() {
                // restartLoader drops the previous loader and creates a fresh one, and forceLoad
                // is again needed to start the fetch.
                getSupportLoaderManager().restartLoader(0, null, activity).forceLoad();
            }
        }, 2000L);
    }

    /**
     * Nothing is released here; lastFetch and cachedData keep the last data.
     */
    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {

    }
    
    /**
     * Returning after the activity was stopped triggers an immediate fetch. After a failed first
     * load, this is also what starts the cycle again.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        
        //Force a refresh
        getSupportLoaderManager().restartLoader(0, null, this).forceLoad();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        //MultiCraft saves RAM values in steps of 256 MB.
        TextView ramHint = (TextView) findViewById(R.id.ram_hint);
        
        // For example, progress 6 shows "1536MB (1GB)"; the GB figure uses integer division.
        ramHint.setText((progress * 256) + "MB (" + ((progress * 256) / 1024) + "GB)");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //Do nothing.
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //Do nothing.
    }
}
