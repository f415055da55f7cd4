package com.jallatia.multicraftportable;

import com.jallatia.Panel;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ConsoleActivityTest extends Screens {

    @Test
    public void tappingTheConsoleOpensTheFullLogReloaded() throws Exception {
        server("1").findViewById(R.id.console).performClick();
        ConsoleActivity console = Robolectric.buildActivity(ConsoleActivity.class, next(ConsoleActivity.class)).setup().get();
        Panel.waitFor(() -> text(console, R.id.large_console).contains("[INFO] Preparing spawn area\n[INFO] Done! For help"));
        Panel.call("_MulticraftAPIMethod", "sendConsoleCommand", "server_id", "1", "command", "list");
        Panel.waitFor(() -> text(console, R.id.large_console).contains("Console: list"));
    }
}
