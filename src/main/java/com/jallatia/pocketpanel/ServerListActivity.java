package com.jallatia.pocketpanel;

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

import com.jallatia.pocketpanel.util.BrandingUtils;

/**
 * Server list screen. The list itself lives in the fragment in fragment_container, whose loader
 * uses id 2.
 */
public class ServerListActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_list);
        BrandingUtils.brand(getSupportActionBar(), getResources(), this);
    }

    //Inflates the menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_server_list, menu);
        return true;
    }

    //Sees if a button in the menu was pressed
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //Sends the user to the config screen to change the API settings
        if (id == R.id.action_settings) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            // Same settings shortcut as on the single server screen.
            intent.putExtra("reconfig", "Auto fills in fields with current preferences");
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_about) {
            try {
                LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The root only supplies layout parameters; the dialog attaches the view.
                View layout = inflater.inflate(R.layout.popup_about, (ViewGroup) getWindow().getDecorView().getRootView(), false);

                PackageManager manager = getApplicationContext().getPackageManager();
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

    //Restarts the list fragment's loader to prevent outdated data from being shown
    @Override
    public void onRestart() {
        super.onRestart();
        // The fragment in fragment_container must implement LoaderCallbacks, or this cast throws.
        // forceLoad is needed to actually start the load.
        getSupportLoaderManager().restartLoader(2, null, (LoaderManager.LoaderCallbacks) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).forceLoad();
    }

    //Restarts the list fragment's loader to prevent outdated data from being shown
    @Override
    public void onResume(){
        super.onResume();
        // onResume also follows onRestart, so returning from another screen restarts the loader
        // twice.
        getSupportLoaderManager().restartLoader(2, null, (LoaderManager.LoaderCallbacks) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).forceLoad();
    }
}
