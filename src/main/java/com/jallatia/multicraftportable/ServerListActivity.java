/*
 * Hosts the server list fragment found at fragment_container and provides the settings and about
 * menu items. Each time the activity resumes, it refreshes the list by restarting loader 2,
 * casting that fragment to LoaderCallbacks so the fragment receives the results.
 */
package com.jallatia.multicraftportable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.internal.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ServerListActivity extends ActionBarActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain a fragment at fragment_container that implements
        // LoaderCallbacks; the restart calls below cast it without checking.
        setContentView(R.layout.activity_server_list);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_server_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // Settings and about are handled here; other items go to the superclass.
        boolean handled;

        if(id == R.id.action_settings) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            // Opens the login screen with a reconfig extra, as the single-server screen does.
            intent.putExtra("reconfig", "Auto fills in fields with current preferences");

            startActivity(intent);

            handled = true;
        } else if(id == R.id.action_about) {
            try {
                //Set up the layout
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The root supplies only layout parameters; the view stays unattached so the
                // dialog can host it.
                View about = inflater.inflate(R.layout.about, (ViewGroup) getWindow().getDecorView().getRootView(), false);

                //Get the version number
                PackageManager manager = getApplicationContext().getPackageManager();
                PackageInfo info = manager.getPackageInfo(getApplicationContext().getPackageName(), 0);

                //Insert the version number to the layout.
                TextView version = (TextView) about.findViewById(R.id.version);

                version.setText("Version " + info.versionName);

                //Show the dialog.
                new AlertDialog.Builder(new ContextThemeWrapper(ServerListActivity.this, R.style.AlertDialog_AppCompat_Light))
                        .setView(about)
                        .show();

                handled = true;
            } catch(Exception e){
                // A failed package lookup is printed and reported as not handled, without showing
                // a dialog.
                e.printStackTrace();
                handled = false;
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onRestart(){
        super.onRestart();
        // onResume also runs after onRestart, so coming back from a stopped state restarts loader
        // 2 twice.
        getSupportLoaderManager().restartLoader(2, null, (LoaderManager.LoaderCallbacks) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).forceLoad();
    }

    @Override
    public void onResume(){
        super.onResume();
        // This runs on the first display and after every pause, so the list is fetched again each
        // time the screen returns.
        getSupportLoaderManager().restartLoader(2, null, (LoaderManager.LoaderCallbacks) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).forceLoad();
    }
}
