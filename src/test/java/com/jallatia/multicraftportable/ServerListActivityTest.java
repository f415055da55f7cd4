/*
 * Robolectric tests for the server list screen, run against a panel that the tests also drive
 * directly through Panel.call. Each test signs in as admin and builds the activity through list().
 * It then changes panel data with API calls such as deleteServer or createServer and waits for the
 * rows to follow, because the screen reloads on its own timer rather than on demand. The last test
 * goes the other way, using the floating button's dialog and then checking the result on the
 * panel.
 */
package com.jallatia.multicraftportable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.jallatia.Panel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ServerListActivityTest extends Screens {

    /**
     * Signing in has to come before buildActivity, so the saved admin sign-in is in place when
     * setup() takes the activity through create, start and resume.
     */
    ActivityController<ServerListActivity> list() {
        panel.signInAsAdmin();
        return Robolectric.buildActivity(ServerListActivity.class).setup();
    }

    static RecyclerView recycler(ServerListActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.server_list);
    }

    /**
     * Collects the keys of data.Servers from listServers, which are the server IDs as strings, in
     * the order the JSON object's key iterator gives them.
     */
    static List<String> servers() throws Exception {
        List<String> ids = new ArrayList<>();
        Panel.call("_MulticraftAPIMethod", "listServers").getJSONObject("data").getJSONObject("Servers").keys().forEachRemaining(ids::add);
        return ids;
    }

    @Test
    public void theListShowsBannerThenServersHighestFirstAndReloads() throws Exception {
        ActivityController<ServerListActivity> controller = list();
        ServerListActivity activity = controller.get();
        // The banner row always comes first, followed by the three seeded servers in descending ID
        // order: 3, then 2, then 1.
        Panel.waitFor(() -> Panel.rows(activity).equals(Arrays.asList("banner", "#3 Test world", "#2 Creative & friends", "#1 Steve's survival")));
        for (String id : new String[]{"1", "2", "3"}) {
            Panel.call("_MulticraftAPIMethod", "deleteServer", "id", id);
        }
        // With all three servers deleted, the banner stays and a single "Nothing found" row takes
        // the place of the server rows.
        Panel.waitFor(() -> Panel.rows(activity).equals(Arrays.asList("banner", "Nothing found")));

        // Away from the screen the 2-second reload stops once its pending round finds it stopped;
        // coming back must load again.
        controller.pause().stop();
        // The loader instance is kept so the wait below passes only once the loader under ID 2 has
        // been replaced or removed, not merely when the screen is paused.
        Object loader = activity.getSupportLoaderManager().getLoader(2);
        Panel.waitFor(() -> activity.getSupportLoaderManager().getLoader(2) != loader);
        // The server is created while the screen is stopped, so "#1 Back" can only appear through
        // a load that starts after the restart.
        Panel.call("_MulticraftAPIMethod", "createServer", "name", "Back");
        controller.restart().resume();
        Panel.waitFor(() -> Panel.rows(activity).equals(Arrays.asList("banner", "#1 Back")));
        Panel.reloadsKeepToTheMainThreadAndEndAtDestroy(controller, 2);
    }

    @Test
    public void tappingAServerOpensItButTheBannerNothing() throws Exception {
        ServerListActivity activity = list().get();
        // Four rows: the banner plus the three seeded servers.
        Panel.waitFor(() -> Panel.rows(activity).size() == 4);
        RecyclerView recycler = recycler(activity);
        // Child 0 is the banner, so tapping it must start no activity at all.
        Panel.tap(recycler, recycler.getChildAt(0));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Child 2 is the second server row, "#2 Creative & friends" in the order above, which is
        // why the started intent carries serverID "2".
        View row = recycler.getChildAt(2);
        Panel.tap(recycler, row);
        assertEquals("2", next(ServerActivity.class).getStringExtra("serverID"));
        assertTrue(row.isSelected());

        //Reloads now find no server, so no new binding of the row clears it
        for (String id : new String[]{"1", "2", "3"}) {
            Panel.call("_MulticraftAPIMethod", "deleteServer", "id", id);
        }
        // This waits rather than asserts because the clearing only happens on a later timed
        // reload.
        Panel.waitFor(() -> !row.isSelected());
    }

    @Test
    public void theFloatingButtonCreatesAServerByName() throws Exception {
        ServerListActivity activity = list().get();
        // The floating button opens an AlertDialog whose only text field takes the new server's
        // name.
        activity.findViewById(R.id.buttonFloat).performClick();
        AlertDialog create = (AlertDialog) dialog();
        Panel.find(create.getWindow().getDecorView(), EditText.class).setText("Lobby");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The seeded servers are 1 to 3, so the created one is expected to appear under ID 4.
        Panel.waitFor(() -> servers().contains("4"));
        assertEquals("Lobby", Panel.call("_MulticraftAPIMethod", "getServer", "id", "4").getJSONObject("data").getJSONObject("Server").getString("name"));
    }
}
