/*
 * Tests the Settings and About menu items on each screen that has them. open() builds any screen
 * from one intent that carries both serverID "1" and the reconfig extra. Screens that need a
 * server therefore get one, and LoginActivity stays open instead of forwarding the signed-in
 * admin. Settings must lead to a sign-in screen prefilled from what the rule saved, and About must
 * show the version.
 */
package com.jallatia.pocketpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.jallatia.Panel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Settings and About items that the screens share. */
@RunWith(RobolectricTestRunner.class)
public class MenuItemsTest {

    @Rule
    public final Panel panel = new Panel();

    @Before
    public void signIn() {
        panel.signInAsAdmin();
    }

    /**
     * The reconfig extra is what keeps LoginActivity open for a signed-in user, so it can be
     * included in the About loop.
     */
    static Activity open(Class<? extends Activity> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("serverID", "1").putExtra("reconfig", "");
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void settingsOpensTheSignInScreenFilledWithTheSavedValues() {
        // LoginActivity is left out here because its own Settings would just reopen itself.
        for (Class<? extends Activity> screen : new Class[]{MenuActivity.class, ServerListActivity.class, ServerActivity.class, ConsoleActivity.class}) {
            Activity activity = open(screen);
            shadowOf(activity).clickMenuItem(R.id.action_settings);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
            // The screen name is the failure message, so a failing run shows which screen broke.
            assertTrue(screen.getName(), intent.hasExtra("reconfig"));

            // Built from the started intent, the sign-in screen gets the reconfig extra and should
            // be prefilled from the values saved in signIn().
            Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
            assertEquals(panel.url, ((EditText) login.findViewById(R.id.url)).getText().toString());
            assertEquals("admin", ((EditText) login.findViewById(R.id.username)).getText().toString());
            assertEquals("admin-api-key", ((EditText) login.findViewById(R.id.api_key)).getText().toString());
        }
    }

    @Test
    public void aboutShowsTheVersion() {
        for (Class<? extends Activity> screen : new Class[]{LoginActivity.class, MenuActivity.class, ServerListActivity.class, ServerActivity.class, ConsoleActivity.class}) {
            shadowOf(open(screen)).clickMenuItem(R.id.action_about);
            // The message argument comes first; the screen name again identifies a failing screen.
            assertEquals(screen.getName(), "Version 1.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.version)).getText().toString());
        }
    }
}
