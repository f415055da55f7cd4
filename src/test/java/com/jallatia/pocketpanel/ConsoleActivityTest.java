/*
 * Tests for the console screen, with the Panel rule signing in as admin before each test. screen()
 * opens ConsoleActivity for server 1 using whatever extras the caller adds. Each test then polls
 * the console TextView until the panel's log shows up in it. The first test pushes commands to the
 * panel and checks that reloads both add the new lines and scroll down. The second checks the
 * colours that the chat extra switches on.
 */
package com.jallatia.pocketpanel;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jallatia.Panel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConsoleActivityTest {

    @Rule
    public final Panel panel = new Panel();

    @Before
    public void signIn() {
        panel.signInAsAdmin();
    }

    /**
     * Every console opened here is for server 1, and the serverID extra is added to the caller's
     * intent. Any other extra, such as chat, passes through unchanged.
     */
    static ActivityController<ConsoleActivity> screen(Intent intent) {
        return Robolectric.buildActivity(ConsoleActivity.class, intent.putExtra("serverID", "1")).setup();
    }

    static ConsoleActivity open(Intent intent) {
        return screen(intent).get();
    }

    @Test
    public void showsTheWholeLogReloadedAndScrolledDown() throws Exception {
        // Forty commands make the log long, so the later check that the startup lines are still
        // present shows that the whole log is kept, not only its tail.
        for (int i = 0; i < 40; i++) {
            Panel.call("_MulticraftAPIMethod", "sendConsoleCommand", "server_id", "1", "command", "list " + i);
        }
        ActivityController<ConsoleActivity> screen = screen(new Intent(RuntimeEnvironment.getApplication(), ConsoleActivity.class));
        final ConsoleActivity activity = screen.get();
        final TextView console = (TextView) activity.findViewById(R.id.large_console);
        Panel.waitFor(() -> console.getText().toString().contains("[INFO] Preparing spawn area\n[INFO] Done! For help, type \"help\"\n"));

        Panel.call("_MulticraftAPIMethod", "sendConsoleCommand", "server_id", "1", "command", "whitelist on");
        // i runs from 0 to 39, so "list 39" is the last line from the loop; "whitelist on" after
        // it can only have come from a reload.
        Panel.waitFor(() -> console.getText().toString().endsWith("\n[INFO] Console: list 39\n[INFO] Console: whitelist on\n"));
        //Robolectric draws no frames, so the scroll's animation steps are taken here
        final ScrollView scroller = (ScrollView) activity.findViewById(R.id.console_scroller);
        Panel.waitFor(() -> {
            scroller.computeScroll();
            // A scroll position above 0 means the view has moved down from the top toward the
            // newest lines.
            return scroller.getScrollY() > 0;
        });
        Panel.reloadsKeepToTheMainThreadAndEndAtDestroy(screen, 1);
    }

    @Test
    public void chatModeShowsTheChatInTheChatColours() throws Exception {
        ConsoleActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), ConsoleActivity.class).putExtra("chat", true));
        final TextView console = (TextView) activity.findViewById(R.id.large_console);

        Panel.waitFor(() -> console.getText().toString().contains("<Alex> hello there\n"));
        // Chat mode is expected to draw secondary-coloured text on a white background.
        assertEquals(activity.getResources().getColor(R.color.secondary), console.getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.white), ((ColorDrawable) console.getBackground()).getColor());
    }
}
