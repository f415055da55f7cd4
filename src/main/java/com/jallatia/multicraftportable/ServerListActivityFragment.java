/*
 * Lists the servers returned by the listServers API method in a RecyclerView and keeps the list
 * current by polling. A loader with id 2 makes the request on a background thread and turns each
 * entry of data.Servers into a ServerHolder. It hands the list to onLoadFinished, which swaps it
 * into the adapter and restarts the same loader two seconds later, so loads repeat while the
 * fragment has an activity. Tapping a server row opens ServerActivity with that server's ID. The
 * floating button asks for a name and sends a createServer request.
 */
package com.jallatia.multicraftportable;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.internal.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jallatia.multicraftportable.adapters.RecyclerItemClickListener;
import com.jallatia.multicraftportable.adapters.ServerListAdapter;
import com.jallatia.multicraftportable.tasks.APITask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The fragment acts as its own loader callbacks; listView and serverListAdapter are static, so
 * they refer to the views of the most recently created fragment view.
 */
public class ServerListActivityFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<ServerListAdapter.ServerHolder>> {

    static RecyclerView listView;
    public static ServerListAdapter serverListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Id 2 must match the restartLoader call in onLoadFinished; forceLoad is needed because an
        // AsyncTaskLoader does not start loading by itself when initLoader creates it.
        getActivity().getSupportLoaderManager().initLoader(2, null, this).forceLoad();
    }

    @Override
    public Loader<List<ServerListAdapter.ServerHolder>> onCreateLoader(int i, Bundle bundle) {
        return new AsyncTaskLoader<List<ServerListAdapter.ServerHolder>>(getActivity().getApplicationContext()) {
            @Override
            public List<ServerListAdapter.ServerHolder> loadInBackground() {
                try{
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("_MulticraftAPIMethod", "listServers");
                    // get() blocks the loader's background thread until the task returns its JSON
                    // result.
                    JSONObject data = new APITask(getActivity()).execute(params).get();

                    List<ServerListAdapter.ServerHolder> holders = new ArrayList<ServerListAdapter.ServerHolder>();

                    // Expects a response shaped like {"data":{"Servers":{"12":"Lobby"}}}, where
                    // each key is a server ID and its value the name; that example yields one
                    // holder with id 12 and name Lobby.
                    Iterator<String> stringIt = data.getJSONObject("data").getJSONObject("Servers").keys();

                    while(stringIt.hasNext()) {
                        String key = stringIt.next();
                        // ServerHolder parses the key with Integer.parseInt, so one non-numeric
                        // key throws and the whole load falls through to the empty list below.
                        holders.add(new ServerListAdapter.ServerHolder(key, data.getJSONObject("data").getJSONObject("Servers").getString(key)));
                    }

                    return holders;
                }catch(Exception e){}

                // Any failure, such as a null result, a missing key or a parse error, ends here
                // with an empty list; once swapped in after the first load, the adapter shows it
                // as the nothing-found row.
                return new ArrayList<ServerListAdapter.ServerHolder>();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<ServerListAdapter.ServerHolder>> listLoader, List<ServerListAdapter.ServerHolder> serverHolders) {
       try {
           ((ServerListAdapter)listView.getAdapter()).swapData(serverHolders.toArray(new ServerListAdapter.ServerHolder[serverHolders.size()]));
           final ServerListActivityFragment fragment = this;

           //Reload the server list again after two seconds, on the main thread
           new Handler().postDelayed(new Runnable() {
               @Override
               public void run() {
                   // Once the fragment is detached from its activity no restart is posted, which
                   // ends the polling cycle.
                   if(fragment != null && fragment.getActivity() != null) {
                       // restartLoader discards the previous loader with id 2 and builds a new one
                       // through onCreateLoader, so each cycle sends a fresh listServers request.
                       fragment.getActivity().getSupportLoaderManager().restartLoader(2, null, fragment).forceLoad();
                   }
               }
           }, 2000);
       }catch(Exception e){}
    }

    @Override
    public void onLoaderReset(Loader<List<ServerListAdapter.ServerHolder>> listLoader) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Array of data we will replace later.
        serverListAdapter = new ServerListAdapter(getActivity().getApplicationContext(), new ServerListAdapter.ServerHolder[]{});
        View rootView = inflater.inflate(R.layout.fragment_server_list, container, false);
        listView = (RecyclerView) rootView.findViewById(R.id.server_list);

        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(serverListAdapter);

        listView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), listView, new RecyclerItemClickListener.OnItemClickListener () {
            @Override public void onItemClick(final View childView, int position) {
                // Position 0 is the version banner, so taps on it open nothing.
                if(position != 0) {
                    // The highlight is cleared by the delayed runnable below, and also by
                    // onBindViewHolder whenever the row is rebound.
                    childView.setSelected(true);
                    Intent intent = new Intent(childView.getContext(), ServerActivity.class);
                    // Rows are inflated by the adapter with the application context, so
                    // childView's context is not an Activity, and starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The ID is read back from the row text, which the adapter writes as "#" plus
                    // the ID, so "#12" becomes "12".
                    intent.putExtra("serverID",((TextView)childView.findViewById(R.id.server_list_id)).getText().toString().replace("#",""));
                    childView.getContext().startActivity(intent);

                    // Runs on the UI thread, where views may be changed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            childView.setSelected(false);
                        }
                    }, 2000);
                }
            }

            @Override public void onItemLongClick(View view, int position) {

            }
        }));

        FloatingActionButton floater = (FloatingActionButton)rootView.findViewById(R.id.buttonFloat);
        floater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText txtName = new EditText(ServerListActivityFragment.this.getActivity());
                txtName.setTextColor(getResources().getColor(R.color.black));
                txtName.setMaxLines(1);

                new AlertDialog.Builder(new ContextThemeWrapper(ServerListActivityFragment.this.getActivity(), R.style.AlertDialog_AppCompat_Light))
                        .setTitle("Create A New Server")
                        .setMessage("Enter the server's name.")
                        .setView(txtName)
                        .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String serverName = txtName.getText().toString();

                                HashMap<String,String> create = new HashMap<String, String>();
                                // The typed name is sent as is, even when empty, with a player
                                // count of 0; the task's result is not read here.
                                create.put("_MulticraftAPIMethod","createServer");
                                create.put("name",serverName);
                                create.put("players","0");

                                new APITask(ServerListActivityFragment.this.getActivity()).execute(create);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            }
        });

        return rootView;
    }
}
