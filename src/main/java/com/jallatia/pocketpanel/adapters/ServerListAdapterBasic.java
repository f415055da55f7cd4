package com.jallatia.pocketpanel.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jallatia.pocketpanel.R;
import com.jallatia.pocketpanel.ServerActivity;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A custom list adapter for the server list.
 */
public class ServerListAdapterBasic extends ArrayAdapter<ServerListAdapter.ServerHolder> implements AdapterView.OnItemClickListener {
    /**
     * getView and switchContent work on this field; the array given to super at construction is
     * the one ArrayAdapter keeps.
     */
    ServerListAdapter.ServerHolder[] values;

    public ServerListAdapterBasic(Context context, ServerListAdapter.ServerHolder[] values) {
        super(context, R.layout.server_list_single, values);
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //Load the row view if a server is to be displayed
        View rowView = LayoutInflater.from(getContext()).inflate(R.layout.server_list_single, parent, false);

        // A server row is inflated first and replaced when position 0 is the banner.
        if (getItemViewType(position) == 1) {
            //Load the header view if we're at the top
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.version_banner, parent, false);
        } else {
            //Get the data for the current server; the banner takes position 0
            ServerListAdapter.ServerHolder server = values[position - 1];

            TextView id = null;
            TextView name = null;

            //Setup references to the layout's TextViews
            id = (TextView) rowView.findViewById(R.id.server_list_id);
            name = (TextView) rowView.findViewById(R.id.server_list_name);

            //Set the text on the TextView to the server's ID and NAME
            id.setText("#" + server.getId());
            name.setText(server.getName());
        }

        return rowView;
    }

    /**
     * Sorts in place, highest id first, so it reads front to back. ServerListAdapter sorts
     * ascending and reads from the end to get the same order.
     */
    public void switchContent(ServerListAdapter.ServerHolder[] data) {
        this.values = data;

        //Sort the resultant data by ID, highest first
        Arrays.sort(values, new Comparator<ServerListAdapter.ServerHolder>() {
            @Override
            public int compare(ServerListAdapter.ServerHolder first, ServerListAdapter.ServerHolder second) {
                int reference = 0;
                try {
                    Integer firstId = first.getId();
                    Integer secondId = second.getId();
                    reference = secondId.compareTo(firstId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return reference;
            }
        });

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The banner, then one row for each server: 5 entries give positions 0 to 5.
        return values.length + 1;
    }

    @Override
    public void onItemClick(AdapterView parent, View childView, int position, long id) {
        // Clicks on the banner at position 0 are ignored.
        if (position != 0) {
            //If a server is clicked, setup an intent to open it
            Intent intent = new Intent(childView.getContext(), ServerActivity.class);
            // NEW_TASK lets the start succeed when the row's context is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The id comes from the displayed text, with the "#" prefix stripped off.
            intent.putExtra("serverID", ((TextView) childView.findViewById(R.id.server_list_id)).getText().toString().replace("#", ""));

            //Create the new activity
            childView.getContext().startActivity(intent);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;

        if (position == 0) {
            viewType = 1;
        }

        return viewType;
    }
}
