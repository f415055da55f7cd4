/*
 * Adapts an array of ServerHolder items to RecyclerView rows, with a version banner at position 0.
 * swapData replaces the array, sorts it by ascending ID and counts its calls in pings.
 * getItemCount and getItemViewType use the array length and that count to choose between server
 * rows, a nothing-found row, or the banner alone. Server rows are bound in reverse array order, so
 * the highest ID appears first.
 */
package com.jallatia.multicraftportable.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallatia.multicraftportable.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ViewHolder> {

    /**
     * swapData sorts the array passed in in place and keeps that same array rather than a copy.
     */
    ServerHolder[] values; //Values in holder
    /**
     * Only compareAndAnimate adds to this list.
     */
    List<Integer> animatePlease = new ArrayList<Integer>();
    /**
     * Counts swapData calls, including the constructor's; a value of 1 means only the
     * constructor's empty array has been set.
     */
    int pings = 0;
    Context context;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View itemView;

        public ViewHolder(View v) {
            super(v);
            itemView = v;
        }

        public void setView(View v){
            itemView = v;
        }
    }

    //Static handing of server data
    public static class ServerHolder{
        int id; String name;

        public ServerHolder(String id, String name){
            // Throws NumberFormatException for an ID that is not a decimal integer.
            this.id = Integer.parseInt(id);
            this.name = name;
        }

        public int getId(){
            return id;
        }

        public String getName(){
            return name;
        }
    }

    public ServerListAdapter(Context context,ServerHolder[] values){
        this.context = context;
        swapData(values);
    }

    public void swapData(ServerHolder[] values){
        this.values = values;
        pings+= 1;

        Arrays.sort(values, new Comparator<ServerHolder>() {
            @Override
            public int compare(ServerHolder one, ServerHolder two) {
                try{
                    Integer i1 = one.getId();
                    Integer i2 = two.getId();
                    return i1.compareTo(i2);
                }
                catch(Exception f){
                    f.printStackTrace();
                }
                return 0;
            }
        });

        notifyDataSetChanged();
    }

    @Deprecated
    private void compareAndAnimate(JSONObject[] old,JSONObject[] values){
        try{
            //Time to animate?
            if(values.length > old.length){
                //Get the number of changes
                int changes = values.length - old.length;
                //Loop to correct position of change
                for(int i=0;i<changes;i++){
                    //Compare IDs
                    Log.e("Check",old[old.length-1-i].getString("id") + " " + values[values.length-1-i].getString("id"));
                    if(!old[old.length-1-i].getString("id").equals(values[values.length-1-i].getString("id"))){
                        Log.e("Insert","With ID " + i);
                        animatePlease.add(i);
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // View types come from getItemViewType: 0 is a server row, 2 the nothing-found row, and
        // anything else (type 1) the banner.
        if(viewType == 0){
            v = inflater.inflate(R.layout.server_list_single, parent, false);
        }
        else if(viewType == 2){
            v = inflater.inflate(R.layout.nothing_found,parent,false);
        }
        else {
            v = inflater.inflate(R.layout.version_banner, parent, false);
        }

        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            // Banner and nothing-found rows have no data to bind.
            if (getItemViewType(position) == 1 | getItemViewType(position) == 2) {
                //DO NOTHING
            } else {
                View view = holder.itemView;
                // Clears any highlight left on a recycled row.
                view.setSelected(false);

                TextView tid = (TextView) view.findViewById(R.id.server_list_id);
                TextView tname = (TextView) view.findViewById(R.id.server_list_name);

                //Position 0 is the banner, servers are shown from the highest ID down
                ServerHolder server = values[values.length - position];
                tid.setText("#" + server.getId());
                tname.setText(Html.fromHtml(server.getName()));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Before the first real swap (pings 1), an empty array shows only the banner; afterwards
        // it shows the banner plus the nothing-found row, and n servers give n+1 rows, so pings 2
        // with length 0 gives 2, and length 3 gives 4.
        return values.length > 0 | pings < 2 ? values.length+1 : 2;
    }

    //Get the type of view
    @Override
    public int getItemViewType(int position) {
        if(position == 0){ //Version banner
            return 1;
        }
        else if(position == 1 & values.length == 0){ //Nothing here
            return 2;
        }
        else{ //Server data
            return 0;
        }
    }
}
