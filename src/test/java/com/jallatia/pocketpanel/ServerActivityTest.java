/*
 * Tests for the server screen against the panel's seeded servers. screen() opens ServerActivity
 * for an ID and waits until either the first load is done or the error view exists, so tests can
 * read the views straight away. Tests change the panel through Panel.call and wait for the screen
 * to follow, or press buttons and wait for the panel to change. Power, settings and command
 * actions only do anything when the purchase flag is set through InAppBilling. That flag is
 * cleared after every test.
 */
package com.jallatia.pocketpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.InAppBilling;
import com.jallatia.Panel;
import com.jallatia.pocketpanel.util.PurchaseHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {

    @Rule
    public final Panel panel = new Panel();

    @Before
    public void signIn() {
        panel.signInAsAdmin();
    }

    @After
    public void forgetThePurchase() {
        // The purchase flag is set through a static call, so it is reset here to keep one test's
        // purchase from carrying into the next.
        InAppBilling.setPurchasedForTest(PurchaseHelper.PRODUCT_ID, false);
    }

    static ActivityController<ServerActivity> screen(String serverID) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServerActivity.class).putExtra("serverID", serverID);
        final ActivityController<ServerActivity> screen = Robolectric.buildActivity(ServerActivity.class, intent).setup();
        // The wait ends on either success (firstLoad cleared) or failure (the error view present),
        // so open() also returns for IDs that fail to load.
        Panel.waitFor(() -> !screen.get().firstLoad || screen.get().findViewById(R.id.errormessage) != null);
        return screen;
    }

    static ServerActivity open(String serverID) throws Exception {
        return screen(serverID).get();
    }

    static String text(ServerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int icon(ServerActivity activity) {
        // Compares by the resource ID that the status drawable was created from, not by pixels.
        return shadowOf(((ImageView) activity.findViewById(R.id.server_status_icon)).getDrawable()).getCreatedFromResId();
    }

    static JSONObject server(String id) throws Exception {
        return Panel.call("_MulticraftAPIMethod", "getServer", "id", id).getJSONObject("data").getJSONObject("Server");
    }

    static String status(String id) throws Exception {
        return Panel.call("_MulticraftAPIMethod", "getServerStatus", "id", id).getJSONObject("data").getString("status");
    }

    @Test
    public void showsTheServerAndReloads() throws Exception {
        final ServerActivity activity = open("1");

        assertEquals(View.GONE, activity.findViewById(R.id.progress_wheel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.serverPanel).getVisibility());
        assertEquals("OFFLINE", text(activity, R.id.server_status));
        assertEquals(R.drawable.image_offline, icon(activity));
        assertEquals("SUSPEND", text(activity, R.id.server_suspend));
        assertEquals("Players (0/20)", text(activity, R.id.players));
        assertEquals("localhost:25565", text(activity, R.id.server_address));
        assertTrue(text(activity, R.id.console).contains("[INFO] Done! For help, type \"help\""));
        assertEquals("Steve's survival", text(activity, R.id.server_setting_name));
        assertEquals("1024MB (1GB)", text(activity, R.id.ram_hint));
        // Progress 4 goes with 1024MB here, and progress 8 goes with 2048MB in the settings test:
        // 256MB per step.
        assertEquals(4, ((SeekBar) activity.findViewById(R.id.ram_seeker)).getProgress());
        // The player list is not clickable while the server is offline, but it is once the server
        // is online, as playersListsWhoIsOnline shows.
        assertFalse(activity.findViewById(R.id.show_players).isClickable());

        Panel.call("_MulticraftAPIMethod", "startServer", "id", "1");
        Panel.waitFor(() -> text(activity, R.id.server_status).equals("ONLINE"));
        assertEquals(R.drawable.image_online, icon(activity));
        assertEquals("Players (2/20)", text(activity, R.id.players));
        // The player bar is a percentage: 2 of 20 slots gives 10.
        assertEquals(10, ((ProgressBar) activity.findViewById(R.id.playerbar)).getProgress());
        assertTrue(text(activity, R.id.console).contains("[INFO] Server started"));
    }

    @Test
    public void othersThanStaffCannotSuspendChangeSettingsOrDelete() throws Exception {
        // Signs in as a non-admin user in place of the admin from the rule.
        panel.signIn("steve", "steve-api-key", "2", false);
        ServerActivity activity = open("1");

        assertEquals(View.GONE, activity.findViewById(R.id.server_suspend).getVisibility());
        assertFalse(activity.findViewById(R.id.ram_seeker).isEnabled());
        assertFalse(activity.findViewById(R.id.server_setting_port).isEnabled());
        // The options menu is built directly on a RoboMenu so its items can be checked; the delete
        // item must be absent.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.action_delete));
    }

    @Test
    public void aFirstLoadThatFailsShowsTheErrorAndStops() throws Exception {
        // ID 99 is not among the seeded servers, so the first load fails.
        ServerActivity activity = open("99");

        assertTrue(text(activity, R.id.errormessage).startsWith("We weren't able to load this server."));
        Panel.noReloadFollows(activity, 0);
    }

    @Test
    public void aServerWithNoSlotsShowsAndReloadsOutlastAFailedOne() throws Exception {
        // Server 3 gets zero player slots before the screen opens, and the count then reads
        // "Players (0/0)".
        Panel.call("_MulticraftAPIMethod", "updateServer", "id", "3", "field", "'players'", "value", "'0'");
        ActivityController<ServerActivity> screen = screen("3");
        final ServerActivity activity = screen.get();
        assertEquals("Players (0/0)", text(activity, R.id.players));

        // One reload is refused before the server starts, so reaching ONLINE shows that reloads
        // carry on after a failed one.
        panel.refuseTheNextReload(activity, 0);
        Panel.call("_MulticraftAPIMethod", "startServer", "id", "3");
        Panel.waitFor(() -> text(activity, R.id.server_status).equals("ONLINE"));

        Panel.reloadsKeepToTheMainThreadAndEndAtDestroy(screen, 0);
    }

    @Test
    public void powerButtonsDoNothingUntilPaid() throws Exception {
        final ServerActivity activity = open("1");

        activity.findViewById(R.id.server_start).performClick();
        // Checking that nothing happens can't be done by waiting for a condition, so a fixed
        // half-second pause is used.
        Thread.sleep(500);
        assertEquals("offline", status("1"));
        assertNull(Panel.snackbar(activity));

        InAppBilling.setPurchasedForTest(PurchaseHelper.PRODUCT_ID, true);
        activity.findViewById(R.id.server_start).performClick();
        Panel.waitFor(() -> "Server started.".equals(Panel.snackbar(activity)));
        Panel.waitFor(() -> status("1").equals("online"));

        activity.findViewById(R.id.server_suspend).performClick();
        // The label switches to RESUME right away, before the panel confirms, which is why the
        // panel state is polled next.
        assertEquals("RESUME", text(activity, R.id.server_suspend));
        Panel.waitFor(() -> server("1").getString("suspended").equals("1"));
        activity.findViewById(R.id.server_suspend).performClick();
        Panel.waitFor(() -> server("1").getString("suspended").equals("0"));
    }

    @Test
    public void updateSettingsSendsTheChangedFields() throws Exception {
        InAppBilling.setPurchasedForTest(PurchaseHelper.PRODUCT_ID, true);
        final ServerActivity activity = open("1");

        ((EditText) activity.findViewById(R.id.server_setting_name)).setText("Renamed");
        ((SeekBar) activity.findViewById(R.id.ram_seeker)).setProgress(8);
        ((EditText) activity.findViewById(R.id.server_setting_port)).setText("25600");
        activity.findViewById(R.id.update_settings).performClick();

        // The RAM hint follows the seek bar at once: progress 8 gives 2048MB (2GB).
        assertEquals("2048MB (2GB)", text(activity, R.id.ram_hint));
        Panel.waitFor(() -> "Server settings updated.".equals(Panel.snackbar(activity)));
        Panel.waitFor(() -> server("1").getString("port").equals("25600"));
        Panel.waitFor(() -> server("1").getString("name").equals("Renamed"));
        Panel.waitFor(() -> server("1").getString("memory").equals("2048"));
        // Player slots were not edited, so they keep the seeded 20.
        assertEquals("20", server("1").getString("players"));

        //Changed back, the port is sent again
        ((EditText) activity.findViewById(R.id.server_setting_port)).setText("25565");
        activity.findViewById(R.id.update_settings).performClick();
        Panel.waitFor(() -> server("1").getString("port").equals("25565"));
    }

    @Test
    public void runCommandSendsItToTheConsole() throws Exception {
        InAppBilling.setPurchasedForTest(PurchaseHelper.PRODUCT_ID, true);
        final ServerActivity activity = open("1");

        activity.findViewById(R.id.run_command).performClick();
        // The run button's input dialog is the latest one shown; its text is sent as the command.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("whitelist on");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        Panel.waitFor(() -> "Command executed".equals(Panel.snackbar(activity)));
        Panel.waitFor(() -> text(activity, R.id.console).contains("Console: whitelist on"));
    }

    @Test
    public void playersListsWhoIsOnline() throws Exception {
        Panel.call("_MulticraftAPIMethod", "startServer", "id", "1");
        ServerActivity activity = open("1");

        assertTrue(activity.findViewById(R.id.show_players).isClickable());
        activity.findViewById(R.id.show_players).performClick();
        // The player names are in a ListView inside the dialog's window, found by type.
        ListView list = Panel.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Alex", list.getAdapter().getItem(0));
        assertEquals("Notch", list.getAdapter().getItem(1));
    }

    @Test
    public void deleteRemovesTheServerAndClosesTheScreen() throws Exception {
        ServerActivity activity = open("3");

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // The screen closes as soon as the delete is confirmed, while the removal on the panel is
        // polled for.
        assertTrue(activity.isFinishing());
        Panel.waitFor(() -> !Panel.call("_MulticraftAPIMethod", "listServers").getJSONObject("data").getJSONObject("Servers").has("3"));
    }

    @Test
    public void theConsoleAndTheChatOpenTheConsoleScreen() throws Exception {
        ServerActivity activity = open("1");

        activity.findViewById(R.id.console).performClick();
        Intent log = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConsoleActivity.class.getName(), log.getComponent().getClassName());
        assertEquals("1", log.getStringExtra("serverID"));
        // The console opens without the chat extra and the chat opens with it, which is the extra
        // that switches ConsoleActivity into chat mode.
        assertFalse(log.hasExtra("chat"));

        activity.findViewById(R.id.chat).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals("1", chat.getStringExtra("serverID"));
        assertTrue(chat.hasExtra("chat"));
    }
}
