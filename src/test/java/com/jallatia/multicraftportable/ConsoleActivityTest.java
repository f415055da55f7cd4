/*
 * Checks the console screen. Tapping the server screen's console opens the full log, which shows
 * the saved lines and then picks up commands sent straight to the panel. The log must also keep
 * reloading after one reload fails.
 */
package com.jallatia.multicraftportable;

import com.jallatia.Panel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ConsoleActivityTest extends Screens {

    @Test
    public void tappingTheConsoleOpensTheFullLogReloaded() throws Exception {
        server("1").findViewById(R.id.console).performClick();
        // Built from the intent the click actually started, so this checks what the app passes on
        // rather than a hand-made intent.
        ActivityController<ConsoleActivity> screen = Robolectric.buildActivity(ConsoleActivity.class, next(ConsoleActivity.class)).setup();
        ConsoleActivity console = screen.get();
        Panel.waitFor(() -> text(console, R.id.large_console).contains("[INFO] Preparing spawn area\n[INFO] Done! For help"));
        Panel.call("_MulticraftAPIMethod", "sendConsoleCommand", "server_id", "1", "command", "list");
        Panel.waitFor(() -> text(console, R.id.large_console).contains("Console: list"));

        //A load that fails keeps the log and the reloads
        panel.refuseTheNextReload(console, 1);
        Panel.call("_MulticraftAPIMethod", "sendConsoleCommand", "server_id", "1", "command", "seed");
        Panel.waitFor(() -> text(console, R.id.large_console).contains("Console: seed"));
        Panel.reloadsKeepToTheMainThreadAndEndAtDestroy(screen, 1);
    }
}
