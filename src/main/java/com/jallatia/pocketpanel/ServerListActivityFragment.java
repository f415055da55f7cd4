package com.jallatia.pocketpanel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jallatia.pocketpanel.adapters.RecyclerItemClickListener;
import com.jallatia.pocketpanel.adapters.ServerListAdapter;
import com.jallatia.pocketpanel.tasks.APITask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * A fragment containing the server list.
 */
public class ServerListActivityFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<ServerListAdapter.ServerHolder>> {
    /**
     * Static, so every instance shares one list and adapter, and each onCreateView replaces both;
     * the item click handler reads serverListAdapter.values.
     */
    static RecyclerView listView;
    public static ServerListAdapter serverListAdapter;

    /**
     * Loader id 2 is reused by the refresh timer in onLoadFinished. The anonymous loader does not
     * override onStartLoading, so nothing loads without forceLoad.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Start the loader which gets the server data
        getActivity().getSupportLoaderManager().initLoader(2, null, this).forceLoad();
    }

    @Override
    public Loader<List<ServerListAdapter.ServerHolder>> onCreateLoader(int id, Bundle args) {
        // Any failure (network, missing keys, non-numeric id) ends in an empty list rather than
        // null, so onLoadFinished always gets data to swap in.
        return new AsyncTaskLoader<List<ServerListAdapter.ServerHolder>>(getActivity().getApplicationContext()) {
            @Override
            public List<ServerListAdapter.ServerHolder> loadInBackground() {
                List<ServerListAdapter.ServerHolder> list;
                try {
                    final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

                    //Setup the values which need to be sent off
                    HashMap<String, String> params = new HashMap<>();
                    // Users with the access flag list every server. Others list only their own,
                    // using the stored id, or "1" when none is stored.
                    if (settings.getBoolean("pocketpanel.access", false)) {
                        params.put("_MulticraftAPIMethod", "listServers");
                    } else {
                        params.put("_MulticraftAPIMethod", "listServersByOwner");
                        params.put("user_id", settings.getString("pocketpanel.id", "1"));
                    }

                    //Make a request to the API and parse the result as JSON
                    JSONObject data = (new APITask(getActivity())).execute(params);

                    list = new ArrayList<>();

                    //Parse the returned data
                    for (Iterator<String> stringIt = data.getJSONObject("data").getJSONObject("Servers").keys(); stringIt.hasNext(); ) {
                        // Each key under Servers is a server id and its value the name.
                        // ServerHolder parses the key as an int, so one non-numeric key throws and
                        // the whole list is dropped.
                        String key = stringIt.next();

                        //Create a server list items and add it to the list of items to display
                        list.add(new ServerListAdapter.ServerHolder(key, data.getJSONObject("data").getJSONObject("Servers").getString(key)));
                    }
                } catch (Exception e) {
                    // An empty list makes the adapter show its "nothing found" row once a load has
                    // finished.
                    list = new ArrayList<>();
                }

                return list;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        //Setup a basic adapter
        serverListAdapter = new ServerListAdapter(getActivity().getApplicationContext(), new ServerListAdapter.ServerHolder[0]);

        //Inflate the layout and get the listview
        View rootView = inflater.inflate(R.layout.fragment_server_list, container, false);
        listView = (RecyclerView) rootView.findViewById(R.id.server_list);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(serverListAdapter);

        //Fade out the header on scroll
        listView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The header only exists while the banner row is attached, hence the null check.
                View header = recyclerView.findViewById(R.id.listHeader);
                if (header != null) {
                    // The header moves by a quarter of the top row's offset, in the opposite
                    // direction: a top of -200 places it at y 50.
                    int topY = recyclerView.findChildViewUnder(0, 0).getTop();
                    header.setY(topY * -0.25f);
                }
            }
        });

        //If the user doesn't have access to this feature, hide it
        if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pocketpanel.access", false)) {
            // The same flag that selects listServers over listServersByOwner gates server
            // creation.
            rootView.findViewById(R.id.buttonFloat).setVisibility(View.GONE);
        }

        //Setup a listener on the listiew so we can detect when items are clicked
        listView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), listView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View childView, int position) {
                // Position 0 is the banner. With no servers, position 1 is the "nothing found"
                // row, so no click opens a server.
                if (position == 0 || serverListAdapter.values.length == 0) return; //Do nothing if the banner is clicked

                childView.setSelected(true);

                //If a server is clicked, setup an intent to open it
                Intent intent = new Intent(childView.getContext(), ServerActivity.class);
                // Rows are inflated from the application context, and starting an activity from a
                // non-activity context requires NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The id comes from the row's text, with the "#" the adapter adds stripped off.
                intent.putExtra("serverID", ((TextView) childView.findViewById(R.id.server_list_id)).getText().toString().replace("#", ""));

                childView.setPressed(true);

                //Create the new activity
                childView.getContext().startActivity(intent);

                //Clear the row's selection again after two seconds
                new Handler().postDelayed(new ResetItemSelectionTask(ServerListActivityFragment.this, childView), 2000);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        //Setup a new server click handler
        FloatingActionButton floater = (FloatingActionButton) rootView.findViewById(R.id.buttonFloat);
        floater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                        .title("Create a new server")
                        .content("Enter the server's name:")
                        .positiveText("Create")
                        .negativeText("Cancel")
                        .input("Server name", null, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                if (!dialog.isCancelled()) {
                                    final String serverName = input.toString();

                                    //Setup the values which need to be sent off
                                    HashMap<String, String> params = new HashMap<>();
                                    params.put("_MulticraftAPIMethod", "createServer");
                                    params.put("name", serverName);
                                    params.put("players", "0");

                                    //Make a request to the API and display a message to the user when the request is complete
                                    (new AsyncTask<HashMap<String, String>, Integer, JSONObject>() {
                                        // The request runs off the main thread. onPostExecute
                                        // tells whether the panel created the server.
                                        @Override
                                        protected JSONObject doInBackground(HashMap<String, String>... params) {
                                            return (new APITask(getActivity())).execute(params);
                                        }

                                        @Override
                                        protected void onPostExecute(JSONObject result) {
                                            Snackbar.make(v, result != null && result.optBoolean("success") ? "Server created" : "Server not created", Snackbar.LENGTH_SHORT).show();
                                        }
                                    }).execute(params);
                                }
                            }
                        });

                builder.show();
            }
        });

        return rootView;
    }

    /**
     * Each finished load schedules a one-shot restart two seconds later, on the main thread. This
     * repeats while the fragment has an activity.
     */
    @Override
    public void onLoadFinished(Loader<List<ServerListAdapter.ServerHolder>> loader, List<ServerListAdapter.ServerHolder> data) {
        if (data != null) {
            ((ServerListAdapter) listView.getAdapter()).swapData(data.toArray(new ServerListAdapter.ServerHolder[0]));
        }
        final ServerListActivityFragment fragment = this;

        //Setup a timer to refresh the data every two seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (fragment != null && fragment.getActivity() != null) {
                    // restartLoader discards the previous loader with id 2, and the new one needs
                    // forceLoad too.
                    fragment.getActivity().getSupportLoaderManager().restartLoader(2, null, fragment).forceLoad();
                }
            }
        }, 2000);
    }

    @Override
    public void onLoaderReset(Loader<List<ServerListAdapter.ServerHolder>> loader) {

    }
}
