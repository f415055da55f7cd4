/*
 * Checks that values with form-reserved and non-ASCII characters survive signing and sending: a
 * server created with such a name reads back with exactly that name.
 */
package com.jallatia.pocketpanel.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jallatia.Panel;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APITaskTest {

    @Rule
    public final Panel panel = new Panel();

    @Test
    public void valuesAreSignedAndSentAsTyped() throws Exception {
        panel.signInAsAdmin();
        String name = "Tom & Jerry = 100% \"fun\" + ü";
        JSONObject created = Panel.call("_MulticraftAPIMethod", "createServer", "name", name, "players", "8");
        // The response text is the failure message, so a rejected request shows its errors.
        assertTrue(created.toString(), created.getBoolean("success"));

        JSONObject server = Panel.call("_MulticraftAPIMethod", "getServer", "id", created.getJSONObject("data").getString("id"));
        assertEquals(name, server.getJSONObject("data").getJSONObject("Server").getString("name"));
    }
}
