package com.jallatia.pocketpanel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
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

//This class is the container activity for the menu fragment
public class MenuActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        BrandingUtils.brand(getSupportActionBar(), getResources(), MenuActivity.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_menu, menu);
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
}
