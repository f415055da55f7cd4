/*
 * Builds the main menu's view: one option opens the server list, the other shows a toast, and the
 * welcome line is personalised with the saved username.
 */
package com.jallatia.pocketpanel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

//Declares the fragment that sits under the "large" menu options
public class MenuActivityFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false because the framework attaches the returned
        // view to container itself.
        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        view.findViewById(R.id.admin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ints = new Intent(getActivity(), ServerListActivity.class);
                startActivity(ints);
            }
        });

        view.findViewById(R.id.control).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Coming Soon!", Toast.LENGTH_SHORT).show();
            }
        });

        TextView welcome = ((TextView) view.findViewById(R.id.welcometext));

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Each "Steve" in the layout's welcome text becomes the username saved by the login
        // screen; if no username is saved, the fallback is "Steve" again, so the text is
        // unchanged.
        welcome.setText(welcome.getText().toString().replace("Steve", settings.getString("pocketpanel.username", "Steve")));

        return view;
    }
}
