/*
 * RecyclerView adapter that lists servers, highest ID first, under an optional banner row, with a
 * placeholder row once a later swap brings no servers. swapData replaces and sorts the array and
 * counts its calls in pings. getItemCount and getItemViewType derive the layout from values,
 * showBanner and pings; onCreateViewHolder inflates one layout per view type, and onBindViewHolder
 * fills the server rows.
 */
package com.jallatia.pocketpanel.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallatia.pocketpanel.R;
import com.jallatia.pocketpanel.util.BrandingUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * A custom list adapter for the server list.
 */
public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ViewHolder> {
    /**
     * Sorted ascending by ID in swapData; rows read it from the end, so its last element is the
     * top server row.
     */
    public ServerHolder[] values;
    boolean showBanner = true; //Whether or not to show the banner
    List<Integer> animatePlease = new ArrayList<>();
    /**
     * Counts swapData calls; the constructor's call makes it 1, so 2 or more means data was
     * swapped in after construction.
     */
    int pings = 0;

    Context context;

    public ServerListAdapter(Context context, ServerHolder[] values) {
        this.context = context;
        swapData(values);
    }

    /**
     * Position 0 then becomes a server row, and no placeholder row is counted.
     */
    public void hideBanner() {
        this.showBanner = false;
    }

    /**
     * Arrays.sort works in place, so the caller's array is reordered too.
     */
    public void swapData(ServerHolder[] data) {
        this.values = data;

        this.pings++;

        //Sort the resultant data by ID
        Arrays.sort(values, new Comparator<ServerHolder>() {
            @Override
            public int compare(ServerHolder first, ServerHolder second) {
                int reference = 0;
                try {
                    Integer firstId = first.getId();
                    Integer secondId = second.getId();
                    reference = firstId.compareTo(secondId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return reference;
            }
        });

        notifyDataSetChanged();
    }

    /**
     * For a longer new array, compares IDs from the end of both arrays once per added element and
     * records each differing offset in animatePlease.
     */
    @Deprecated
    private void compareAndAnimate(JSONObject[] old, JSONObject[] values) {
        try {
            if (values.length > old.length) {
                int changes = values.length - old.length;

                for (int i = 0; i < changes; i++) {
                    Log.e("Check", old[old.length - 1 - i].getString("id") + " " + values[values.length - 1 - i].getString("id"));

                    if (!old[old.length - 1 - i].getString("id").equals(values[values.length - 1 - i].getString("id"))) {
                        Log.e("Insert", "With ID " + i);
                        animatePlease.add(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;
        // Type 0 is a server row and 2 the no-servers placeholder; every other type, here 1, gets
        // the banner layout.
        if (viewType == 0) {
            //Load the row view if a server is to be displayed
            View rowView = inflater.inflate(R.layout.server_list_single, viewGroup, false);
            holder = new ViewHolder(rowView);
        } else if (viewType == 2) {
            View rowView = inflater.inflate(R.layout.nothing_found, viewGroup, false);
            holder = new ViewHolder(rowView);
        } else {
            //Load the header view if we're at the top
            View rowView = inflater.inflate(R.layout.version_banner, viewGroup, false);
            holder = new ViewHolder(rowView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        try {
            View rowView = viewHolder.itemView;

            //Apply the branding to the row's views
            BrandingUtils.updateViews((ViewGroup) rowView);

            // Banner and placeholder rows carry no server data, so they are skipped while the
            // banner is shown.
            boolean isHeader = (getItemViewType(i) == 1) | (getItemViewType(i) == 2);

            if (!isHeader || !showBanner) {
                TextView id = null;
                TextView name = null;

                //Deselect the row
                rowView.setSelected(false);

                //Setup references to the layout's TextViews
                id = (TextView) rowView.findViewById(R.id.server_list_id);
                name = (TextView) rowView.findViewById(R.id.server_list_name);

                // Counts back from the end of the sorted array: with IDs [4, 7, 9] and the banner,
                // position 1 shows 9 and position 3 shows 4; without the banner, position 0 shows
                // 9.
                int index;
                if (showBanner) {
                    index = i;
                } else {
                    index = i + 1;
                }

                //Get the data for the current server
                ServerHolder server = values[values.length - index];

                //Set the text on the TextView to the server's ID and NAME
                id.setText("#" + server.getId());
                name.setText(server.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        if (!showBanner) {
            return values.length;
        } else {
            // With servers, or before any swap after construction, this is the banner plus one row
            // per server, so 3 servers give 4 and none gives 1; a later empty swap gives banner
            // plus placeholder, 2.
            if ((values.length > 0) | (pings < 2)) {
                return values.length + 1;
            } else {
                return 2;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;

        if (showBanner) {
            if (position == 0) {
                viewType = 1;
            } else {
                if (position == 1) {
                    if (values.length == 0) {
                        viewType = 2;
                    }
                }
            }
        }

        return viewType;
    }

    public static class ServerHolder {
        int id;
        String name;

        /**
         * Integer.parseInt throws NumberFormatException for non-numeric IDs, and Html.fromHtml
         * turns markup and entities in the name into plain text.
         */
        public ServerHolder(String id, String name) {
            this.id = Integer.parseInt(id);
            this.name = Html.fromHtml(name).toString();
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Shadows the superclass itemView; onBindViewHolder reads this field, and setView changes
         * only it, not the view RecyclerView tracks.
         */
        public View itemView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        public void setView(View itemView) {
            this.itemView = itemView;
        }
    }
}
