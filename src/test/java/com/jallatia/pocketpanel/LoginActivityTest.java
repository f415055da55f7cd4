package com.jallatia.pocketpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.jallatia.Panel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    Panel panel;

    @Before
    public void startPanel() throws Exception {
        panel = new Panel();
    }

    @After
    public void stopPanel() {
        panel.stop();
    }

    LoginActivity fill(String url, String username, String key) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.url)).setText(url);
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.api_key)).setText(key);
        activity.findViewById(R.id.get_started_button).performClick();
        return activity;
    }

    @Test
    public void signInSavesTheUserAndOpensTheMenu() throws Exception {
        final LoginActivity activity = fill(panel.url, "admin", "admin-api-key");
        Panel.waitFor(() -> activity.isFinishing());

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("1", settings.getString("pocketpanel.id", null));
        assertTrue(settings.getBoolean("pocketpanel.access", false));
        assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(IntroActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongKeyShowsThePanelsError() throws Exception {
        final LoginActivity activity = fill(panel.url, "admin", "wrong-key");
        Panel.waitFor(() -> "Invalid API key".equals(Panel.snackbar(activity)));
    }
}
