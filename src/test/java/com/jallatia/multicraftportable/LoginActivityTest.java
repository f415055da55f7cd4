/*
 * Drives the sign-in screen against the rule's local panel. A completed form must save the
 * settings and open the server list, and a bad one must show a snackbar naming the failure. Saved
 * settings must skip the form. Each screen's settings item must reopen sign-in filled in, and its
 * about item must show the version.
 */
package com.jallatia.multicraftportable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jallatia.Panel;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends Screens {

    static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The app as its launcher starts it. */
    static LoginActivity launch() {
        // Building from the package's launch intent, and asserting its target, tests the manifest
        // entry as well as the activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.jallatia.multicraftportable");
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    static String field(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** Types into the sign-in fields, once the last message has gone, and taps Get started. */
    static void type(LoginActivity activity, String url, String username, String key) {
        // Moving the looper's clock five seconds on lets a snackbar from the previous attempt time
        // out. Panel.snackbar then reads only this attempt's message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ((EditText) activity.findViewById(R.id.url)).setText(url);
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.api_key)).setText(key);
        activity.findViewById(R.id.get_started_button).performClick();
    }

    @Test
    public void signInWithoutHttpOpensTheServerList() throws Exception {
        LoginActivity activity = launch();
        assertFalse(activity.isFinishing());
        type(activity, panel.url.substring("http://".length()), "admin", "admin-api-key");
        Panel.waitFor(activity::isFinishing);
        next(ServerListActivity.class);
        assertEquals(panel.url, settings().getString("pocketpanel.url", null));
    }

    @Test
    public void failedSignInsSayWhyAndMayBeRetried() throws Exception {
        LoginActivity activity = launch();
        // A single space counts as an empty field. The check runs without waitFor, so the message
        // must appear without any network call.
        type(activity, panel.url, " ", "admin-api-key");
        assertEquals("Please complete all of the fields!", Panel.snackbar(activity));
        // Port 1 refuses connections, which the screen reports as an invalid URL.
        type(activity, "http://127.0.0.1:1/api.php", "admin", "admin-api-key");
        Panel.waitFor(() -> "Invalid panel URL!".equals(Panel.snackbar(activity)));
        type(activity, panel.url, "admin", "wrong-key");
        Panel.waitFor(() -> "Invalid API key".equals(Panel.snackbar(activity)));
        // A fresh launch still shows the form, proving that none of the failed attempts saved the
        // settings that skip it.
        assertFalse(launch().isFinishing());
        type(activity, panel.url, "admin", "admin-api-key");
        Panel.waitFor(activity::isFinishing);
        next(ServerListActivity.class);
    }

    @Test
    public void signedInAlreadyGoesStraightToTheServerList() {
        panel.signInAsAdmin();
        // Finishing during setup means the screen forwarded at once; next checks where it went.
        assertTrue(launch().isFinishing());
        next(ServerListActivity.class);
    }

    @Test
    public void settingsOnEachScreenReopensSignInFilledIn() {
        panel.signInAsAdmin();
        Activity[] screens = {
                Robolectric.buildActivity(ServerListActivity.class).setup().get(),
                Robolectric.buildActivity(ServerActivity.class, forServer(ServerActivity.class, "1")).setup().get(),
                Robolectric.buildActivity(ConsoleActivity.class, forServer(ConsoleActivity.class, "1")).setup().get()};
        for (Activity screen : screens) {
            assertTrue(shadowOf(screen).clickMenuItem(R.id.action_settings));
            // Unlike a plain launch with saved settings, the sign-in screen opened from the menu
            // must stay open and show the saved values.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(LoginActivity.class)).setup().get();
            assertFalse(login.isFinishing());
            assertEquals(panel.url, field(login, R.id.url));
            assertEquals("admin", field(login, R.id.username));
            assertEquals("admin-api-key", field(login, R.id.api_key));
        }
    }

    @Test
    public void aboutOnEachScreenShowsTheVersion() {
        // Launched before signing in, so this sign-in screen stays open. Signing in afterwards
        // lets the other three screens load as admin.
        Activity login = launch();
        panel.signInAsAdmin();
        Activity[] screens = {login,
                Robolectric.buildActivity(ServerListActivity.class).setup().get(),
                Robolectric.buildActivity(ServerActivity.class, forServer(ServerActivity.class, "1")).setup().get(),
                Robolectric.buildActivity(ConsoleActivity.class, forServer(ConsoleActivity.class, "1")).setup().get()};
        for (Activity screen : screens) {
            assertTrue(shadowOf(screen).clickMenuItem(R.id.action_about));
            // dialog() idles the main looper and returns the most recently shown dialog.
            Dialog about = dialog();
            assertTrue(about.isShowing());
            assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
            about.dismiss();
        }
    }
}
