package com.jallatia;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallatia.pocketpanel.R;
import com.jallatia.pocketpanel.tasks.APITask;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import panel.PanelStandIn;

/**
 * The control-panel stand-in on a free loopback port for each test (a rule), and what the tests do
 * with it.
 */
public class Panel extends ExternalResource {

    /** The stand-in's data file. */
    public static final Path DATA = Paths.get("stubs/server/panel/panel.txt");

    HttpServer http;
    public String url;

    @Override
    protected void before() throws Exception {
        http = PanelStandIn.start(0, DATA);
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/api.php";
    }

    //Lets the test's snackbars time out and go: the store that queues them outlives the test
    @Override
    protected void after() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        http.stop(0);
    }

    /** Leaves the settings that signing in to this panel saves, as a user of panel.txt. */
    public void signIn(String username, String key, String id, boolean superuser) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pocketpanel.url", url).putString("pocketpanel.username", username)
                .putString("pocketpanel.key", key).putString("pocketpanel.id", id)
                .putBoolean("pocketpanel.access", superuser).commit();
    }

    public void signInAsAdmin() {
        signIn("admin", "admin-api-key", "1", true);
    }

    /** Points the saved panel URL at a port that refuses connections, or back at this panel. */
    void refuse(boolean refused) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pocketpanel.url", refused ? "http://127.0.0.1:1/" : url).commit();
    }

    /** Makes the screen's next reload of that loader fail: the panel refuses until it has run. */
    public void refuseTheNextReload(FragmentActivity screen, int id) throws Exception {
        final LoaderManager loaders = screen.getSupportLoaderManager();
        final Object loader = loaders.getLoader(id);
        refuse(true);
        waitFor(() -> loaders.getLoader(id) != loader);
        final long end = System.currentTimeMillis() + 1000; //the failed load's result arrives meanwhile
        waitFor(() -> System.currentTimeMillis() > end);
        refuse(false);
    }

    /** Calls the panel with the saved settings, as the apps do. */
    public static JSONObject call(String... namesAndValues) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return new APITask(RuntimeEnvironment.getApplication()).execute(params);
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds; fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(10);
        }
    }

    /**
     * Checks that no reload restarts the screen's loader while the main looper stands still (other
     * threads must leave the loaders alone), and that none does once the screen is destroyed.
     */
    public static void reloadsKeepToTheMainThreadAndEndAtDestroy(ActivityController<? extends FragmentActivity> screen, int id) throws Exception {
        LoaderManager loaders = screen.get().getSupportLoaderManager();
        Object loader = loaders.getLoader(id);
        Thread.sleep(2500);
        assertSame(loader, loaders.getLoader(id));
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(loaders.getLoader(id));
    }

    /** Checks that the screen restarts none of its loaders in the next three seconds. */
    public static void noReloadFollows(FragmentActivity screen, int id) {
        Object loader = screen.getSupportLoaderManager().getLoader(id);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertSame(loader, screen.getSupportLoaderManager().getLoader(id));
    }

    /** The first view of that class in the tree, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The server list's rows on screen: "banner", a server's "#id name", or the "nothing found" text. */
    public static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.server_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.listHeader) != null) {
                rows.add("banner");
            } else if (row.findViewById(R.id.errormessage) != null) {
                rows.add(((TextView) row.findViewById(R.id.errormessage)).getText().toString());
            } else {
                rows.add(((TextView) row.findViewById(R.id.server_list_id)).getText() + " " + ((TextView) row.findViewById(R.id.server_list_name)).getText());
            }
        }
        return rows;
    }

    /** Touches the row of the list with a finger, down and up. */
    public static void tap(RecyclerView list, View row) {
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The text of the snackbar the activity shows, or null. */
    public static String snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }
}
