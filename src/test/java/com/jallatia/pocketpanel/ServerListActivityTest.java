/*
 * Robolectric tests of the server list screen, run against the Panel rule, with each test starting
 * signed in as admin. Each test builds the activity and waits through Panel.waitFor until the
 * rendered rows match. It then drives the screen through API calls, taps, a scroll or the floating
 * button, and checks rows, started intents, row selection, the header's position or the stored
 * server. The expected rows assume seeded servers 1 to 3, listed highest id first under a banner
 * row.
 */
package com.jallatia.pocketpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jallatia.Panel;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerListActivityTest {

    /**
     * A JUnit rule, so it is applied around every test method of this class.
     */
    @Rule
    public final Panel panel = new Panel();

    @Before
    public void signIn() {
        // Runs before each test; tests that need another user sign in again over this.
        panel.signInAsAdmin();
    }

    static RecyclerView list(ServerListActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.server_list);
    }

    /**
     * Builds the activity through create, start and resume (setup). It then waits until the rows
     * equal the given texts exactly and in order, so an extra, missing or reordered row keeps it
     * waiting.
     */
    static ServerListActivity open(final String... rows) throws Exception {
        final ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        Panel.waitFor(() -> Panel.rows(activity).equals(Arrays.asList(rows)));
        return activity;
    }

    @Test
    public void superusersSeeEveryServerHighestIdFirstAndTheListReloads() throws Exception {
        // The controller is kept, not just the activity, because the reload check at the end needs
        // it.
        ActivityController<ServerListActivity> screen = Robolectric.buildActivity(ServerListActivity.class).setup();
        final ServerListActivity activity = screen.get();
        Panel.waitFor(() -> Panel.rows(activity).equals(Arrays.asList("banner", "#3 Test world", "#2 Creative & friends", "#1 Steve's survival")));

        // Created through the API rather than the screen, so the row appears only if the list
        // reloads by itself. Index 1 is the first row under the banner, where the new highest id 4
        // is expected.
        Panel.call("_MulticraftAPIMethod", "createServer", "name", "Fresh");
        Panel.waitFor(() -> Panel.rows(activity).get(1).equals("#4 Fresh"));
        Panel.reloadsKeepToTheMainThreadAndEndAtDestroy(screen, 2);
    }

    @Test
    public void othersSeeTheirOwnServersOrNothingFound() throws Exception {
        // With "2" as the third argument the list holds only server 1, and with "7" below it holds
        // none.
        panel.signIn("steve", "steve-api-key", "2", false);
        ServerListActivity own = open("banner", "#1 Steve's survival");
        // This user gets no floating create button.
        assertEquals(View.GONE, own.findViewById(R.id.buttonFloat).getVisibility());

        panel.signIn("steve", "steve-api-key", "7", false);
        open("banner", "Nothing found");
    }

    @Test
    public void aTapOpensTheServerAndItsSelectionClearsAgain() throws Exception {
        ServerListActivity activity = open("banner", "#3 Test world", "#2 Creative & friends", "#1 Steve's survival");
        final RecyclerView list = list(activity);

        // Child 0 is the banner; tapping it starts no activity.
        Panel.tap(list, list.getChildAt(0));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Child 2 is server 2's row (banner, #3, #2). The started intent carries that id as the
        // serverID string extra, and the tapped row stays selected.
        final View row = list.getChildAt(2);
        Panel.tap(list, row);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ServerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("serverID"));
        assertTrue(row.isSelected());

        //Reloads now find no server, so no new binding of the row clears it
        panel.signIn("steve", "steve-api-key", "7", false);
        Panel.waitFor(() -> !row.isSelected());
    }

    @Test
    public void theHeaderMovesAQuarterOfTheScrollTheOtherWay() throws Exception {
        for (int i = 0; i < 8; i++) {
            Panel.call("_MulticraftAPIMethod", "createServer", "name", "World " + i);
        }
        final ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        // Eight new servers plus the three seeded ones and the banner give 12 items. The test also
        // waits until more than 4 rows are laid out before scrolling.
        Panel.waitFor(() -> list(activity).getAdapter().getItemCount() == 12 && Panel.rows(activity).size() > 4);

        list(activity).scrollBy(0, 100);
        // A 100 px scroll down puts the header at y = 100 / 4 = 25, within 0.01.
        assertEquals(25f, activity.findViewById(R.id.listHeader).getY(), 0.01f);
    }

    @Test
    public void theFloatingButtonCreatesAServer() throws Exception {
        final ServerListActivity activity = open("banner", "#3 Test world", "#2 Creative & friends", "#1 Steve's survival");

        activity.findViewById(R.id.buttonFloat).performClick();
        // The button's dialog is taken as the latest one shown; filling its input and pressing the
        // positive action submits the name.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("New world");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        Panel.waitFor(() -> "Server created".equals(Panel.snackbar(activity)));
        // Reads the result back through the API; 4 is the id after the seeded 1 to 3.
        assertEquals("New world", Panel.call("_MulticraftAPIMethod", "getServer", "id", "4").getJSONObject("data").getJSONObject("Server").getString("name"));
    }
}
