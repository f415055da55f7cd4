package com.jallatia.pocketpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.jallatia.Panel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    @Test
    public void welcomesTheUserAndOpensTheServerList() throws Exception {
        Panel panel = new Panel();
        panel.signInAsAdmin();
        panel.stop();
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();

        assertTrue(((TextView) activity.findViewById(R.id.welcometext)).getText().toString().contains("admin"));
        activity.findViewById(R.id.admin).performClick();
        assertEquals(ServerListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.control).performClick();
        assertEquals("Coming Soon!", ShadowToast.getTextOfLatestToast());
    }
}
