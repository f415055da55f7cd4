/*
 * Exercises the server screen as admin against the rule's panel. It covers the first load and its
 * error page, reloads that outlast a failed one, the power and suspend buttons, the settings form,
 * the command dialog, the player list and deletion. Where it can, each action is checked both on
 * screen and by reading the record back with getServer through config, so a pass means the request
 * reached the panel. Loads and actions finish off the test thread, hence Panel.waitFor.
 */
package com.jallatia.multicraftportable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.jallatia.Panel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ServerActivityTest extends Screens {

    static JSONObject config(String id) throws Exception {
        // Unwraps data.Server from the getServer answer. A null answer or a missing key throws,
        // and inside waitFor that fails the test at once.
        return Panel.call("_MulticraftAPIMethod", "getServer", "id", id).getJSONObject("data").getJSONObject("Server");
    }

    static int icon(ServerActivity activity) {
        // Compares drawables by the resource id Robolectric recorded when creating them.
        return shadowOf(((ImageView) activity.findViewById(R.id.server_status_icon)).getDrawable()).getCreatedFromResId();
    }

    static void type(ServerActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void theServerScreenLoadsThenShowsThePanel() throws Exception {
        panel.signInAsAdmin();
        // Only create() runs here, so the screen can be checked before it is started.
        ActivityController<ServerActivity> controller = Robolectric.buildActivity(ServerActivity.class, forServer(ServerActivity.class, "1")).create();
        ServerActivity activity = controller.get();
        // Before the first load ends, a ProgressBar sits somewhere in the content and the status
        // text is empty.
        assertNotNull(Panel.find(activity.findViewById(android.R.id.content), ProgressBar.class));
        assertEquals("", text(activity, R.id.server_status));
        controller.start().postCreate(null).resume().visible();

        Panel.waitFor(() -> "OFFLINE".equals(text(activity, R.id.server_status)));
        assertEquals("Players (0/20)", text(activity, R.id.players));
        assertEquals("localhost:25565", text(activity, R.id.server_address));
        assertTrue(text(activity, R.id.console).contains("[INFO] Done! For help, type \"help\""));
        assertEquals(R.drawable.status_offline, icon(activity));
        assertEquals("SUSPEND", text(activity, R.id.server_suspend));
        assertEquals("Steve's survival", text(activity, R.id.server_setting_name));
        assertEquals("1024MB (1GB)", text(activity, R.id.ram_hint));
        // Progress 4 goes with the 1024 MB hint here; progress 8 goes with memory 2048 in
        // updateSettingsSendsTheChangedFields.
        assertEquals(4, ((SeekBar) activity.findViewById(R.id.ram_seeker)).getProgress());
        assertEquals("20", text(activity, R.id.server_setting_slots));
        assertEquals("25565", text(activity, R.id.server_setting_port));
        assertEquals("minecraft_server.jar", text(activity, R.id.server_setting_jar));
    }

    @Test
    public void aServerThatFailsToLoadShowsTheErrorAndStops() throws Exception {
        panel.signInAsAdmin();
        // Id 99 makes the first load fail.
        ServerActivity activity = Robolectric.buildActivity(ServerActivity.class, forServer(ServerActivity.class, "99")).setup().get();
        Panel.waitFor(() -> text(activity, R.id.errormessage).startsWith("We weren't able to load this server."));
        // The error page must end the reloads, so loader 0 must stay the same object.
        Panel.noReloadFollows(activity, 0);
    }

    @Test
    public void aServerWithNoSlotsShowsAndReloadsOutlastAFailedOne() throws Exception {
        panel.signInAsAdmin();
        // Sets server 3's slot count to 0 through the panel, so the screen has to show a server
        // with no slots as "Players (0/0)".
        Panel.call("_MulticraftAPIMethod", "updateServer", "id", "3", "field", "'players'", "value", "'0'");
        ActivityController<ServerActivity> screen = Robolectric.buildActivity(ServerActivity.class, forServer(ServerActivity.class, "3")).setup();
        ServerActivity activity = screen.get();
        Panel.waitFor(() -> "Players (0/0)".equals(text(activity, R.id.players)));

        panel.refuseTheNextReload(activity, 0);
        // Started straight through the panel after the failed reload, so ONLINE can only come from
        // a later reload that succeeds.
        Panel.call("_MulticraftAPIMethod", "startServer", "id", "3");
        Panel.waitFor(() -> "ONLINE".equals(text(activity, R.id.server_status)));

        Panel.reloadsKeepToTheMainThreadAndEndAtDestroy(screen, 0);
    }

    @Test
    public void powerButtonsAndTheSuspendToggleDriveTheServer() throws Exception {
        ServerActivity activity = server("1");
        // Only start is checked for its snackbar; stop and restart are checked through the status
        // the next reloads show.
        activity.findViewById(R.id.server_start).performClick();
        Panel.waitFor(() -> "Server started.".equals(Panel.snackbar(activity)));
        Panel.waitFor(() -> "ONLINE".equals(text(activity, R.id.server_status)));
        activity.findViewById(R.id.server_stop).performClick();
        Panel.waitFor(() -> "OFFLINE".equals(text(activity, R.id.server_status)));
        activity.findViewById(R.id.server_restart).performClick();
        Panel.waitFor(() -> "ONLINE".equals(text(activity, R.id.server_status)));

        activity.findViewById(R.id.server_suspend).performClick();
        // The panel's record and the button label must both change before this passes.
        Panel.waitFor(() -> config("1").getInt("suspended") == 1 && "RESUME".equals(text(activity, R.id.server_suspend)));
        activity.findViewById(R.id.server_suspend).performClick();
        // The label is checked without waiting, so it must flip on the click itself, while the
        // panel's value is waited for.
        assertEquals("SUSPEND", text(activity, R.id.server_suspend));
        Panel.waitFor(() -> config("1").getInt("suspended") == 0);
    }

    @Test
    public void updateSettingsSendsTheChangedFields() throws Exception {
        ServerActivity activity = server("1");
        type(activity, R.id.server_setting_name, "Hardcore");
        ((SeekBar) activity.findViewById(R.id.ram_seeker)).setProgress(8);
        type(activity, R.id.server_setting_slots, "30");
        type(activity, R.id.server_setting_port, "25570");
        type(activity, R.id.server_setting_jar, "paper.jar");
        activity.findViewById(R.id.update_settings).performClick();
        Panel.waitFor(() -> "Server settings updated.".equals(Panel.snackbar(activity)));
        // The whole record is compared as one string, so field order and every value must match,
        // including the untouched suspended.
        Panel.waitFor(() -> config("1").toString().equals(
                "{\"id\":\"1\",\"name\":\"Hardcore\",\"memory\":\"2048\",\"players\":\"30\",\"port\":\"25570\",\"jarfile\":\"paper.jar\",\"suspended\":\"0\"}"));

        //Changed back, the port is sent again
        type(activity, R.id.server_setting_port, "25565");
        activity.findViewById(R.id.update_settings).performClick();
        Panel.waitFor(() -> config("1").getString("port").equals("25565"));
    }

    @Test
    public void runCommandShowsInTheLog() throws Exception {
        ServerActivity activity = server("1");
        activity.findViewById(R.id.run_command).performClick();
        // The latest dialog is the command prompt; its first EditText, found depth first, takes
        // the command.
        AlertDialog command = (AlertDialog) dialog();
        Panel.find(command.getWindow().getDecorView(), EditText.class).setText("say hi");
        command.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Panel.waitFor(() -> text(activity, R.id.console).contains("Console: say hi"));
    }

    @Test
    public void playersListsWhoIsOnline() throws Exception {
        ServerActivity activity = server("1");
        // While the server is offline, the players row must not be clickable.
        assertFalse(activity.findViewById(R.id.show_players).isClickable());
        Panel.call("_MulticraftAPIMethod", "startServer", "id", "1");
        Panel.waitFor(() -> "Players (2/20)".equals(text(activity, R.id.players)));
        assertTrue(activity.findViewById(R.id.show_players).isClickable());
        // 2 of 20 slots gives a bar at 10, so the bar shows a percentage.
        assertEquals(10, ((ProgressBar) activity.findViewById(R.id.playerbar)).getProgress());
        assertEquals(R.drawable.status_online, icon(activity));
        activity.findViewById(R.id.show_players).performClick();
        ListView players = Panel.find(dialog().getWindow().getDecorView(), ListView.class);
        assertEquals(2, players.getAdapter().getCount());
        assertEquals("Alex", players.getAdapter().getItem(0));
        assertEquals("Notch", players.getAdapter().getItem(1));
    }

    @Test
    public void deleteAsksThenRemovesTheServerAndCloses() throws Exception {
        ServerActivity activity = server("3");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_delete));
        AlertDialog confirm = (AlertDialog) dialog();
        // The screen stays open until the confirmation's positive button is clicked.
        assertFalse(activity.isFinishing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Panel.waitFor(activity::isFinishing);
        // Waited for because the screen closes while the panel may still be removing the server.
        Panel.waitFor(() -> !ServerListActivityTest.servers().contains("3"));
    }
}
