/*
 * Checks that the menu greets the signed-in user by name, that the admin button opens the server
 * list, and that the control button only shows a "Coming Soon!" toast.
 */
package com.jallatia.pocketpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.jallatia.Panel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    @Rule
    public final Panel panel = new Panel();

    @Test
    public void welcomesTheUserAndOpensTheServerList() {
        panel.signInAsAdmin();
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();

        assertTrue(((TextView) activity.findViewById(R.id.welcometext)).getText().toString().contains("admin"));
        activity.findViewById(R.id.admin).performClick();
        assertEquals(ServerListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.control).performClick();
        assertEquals("Coming Soon!", ShadowToast.getTextOfLatestToast());
    }
}
