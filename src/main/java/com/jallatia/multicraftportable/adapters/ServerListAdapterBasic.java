/*
 * Provides the same server rows for a ListView through ArrayAdapter, with a version banner at row
 * 0 and servers from row 1. It also serves as the list's item click listener and opens
 * ServerActivity for a tapped server. switchContent replaces the array and sorts it by descending
 * ID, while the constructor keeps the order it is given.
 */
package com.jallatia.multicraftportable.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jallatia.multicraftportable.R;
import com.jallatia.multicraftportable.ServerActivity;

import java.util.Arrays;
import java.util.Comparator;

public class ServerListAdapterBasic extends ArrayAdapter<ServerListAdapter.ServerHolder> implements AdapterView.OnItemClickListener{
    /**
     * getView and getCount read this field, so switchContent only has to replace it for the rows
     * to follow.
     */
    ServerListAdapter.ServerHolder[] values;

    public ServerListAdapterBasic(Context context, ServerListAdapter.ServerHolder[] values) {
        super(context, R.layout.server_list_single,values);
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        //Inflate a layout for this position
        View view = LayoutInflater.from(getContext()).inflate(R.layout.server_list_single,parent,false);

        // A new view is inflated on every call and convertView is ignored; for the banner the
        // first inflation is discarded and replaced.
        if(getItemViewType(position) == 1){
            //Version banner
            view = LayoutInflater.from(getContext()).inflate(R.layout.version_banner,parent,false);
        }
        else{
            //Pull the ID, and name of the server (the banner takes row 0)
            ServerListAdapter.ServerHolder server = values[position - 1];

            //Assign each to a TV
            TextView tid = (TextView)view.findViewById(R.id.server_list_id);
            TextView tname = (TextView)view.findViewById(R.id.server_list_name);

            //Set the texts
            tid.setText("#" + server.getId());
            tname.setText(Html.fromHtml(server.getName()));
        }

        return view;
    }

    /**
     * Sorts the given array in place by descending ID, so with the direct mapping values[position
     * - 1] row 1 shows the highest ID; [3,12,7] becomes [12,7,3].
     */
    public void switchContent(ServerListAdapter.ServerHolder[] values){
        this.values = values;

        //Sort
        Arrays.sort(values, new Comparator<ServerListAdapter.ServerHolder>() {
            @Override
            public int compare(ServerListAdapter.ServerHolder one, ServerListAdapter.ServerHolder two) {
                try{
                    Integer i1 = one.getId();
                    Integer i2 = two.getId();
                    return i2.compareTo(i1);
                }
                catch(Exception f){
                    f.printStackTrace();
                }
                return 0;
            }
        });

        //Tell the adapter to update with the new data
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With n values this reports n+1 rows. Row 0 is the banner, and rows 1..n are
        // values[0]..values[n-1].
        return values.length+1;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View childView,int position,long id){
        // Row 0 is the banner; other rows pass the ID from their text with "#" removed.
        if(position != 0 ) {
            Intent intent = new Intent(childView.getContext(), ServerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("serverID",((TextView)childView.findViewById(R.id.server_list_id)).getText().toString().replace("#", ""));
            childView.getContext().startActivity(intent);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // There is no nothing-found type here, so an empty array shows only the banner row.
        if(position == 0){
            return 1;
        }
        else{
            //Server data
            return 0;
        }
    }
}
