/*
 * Tests for the sign-in screen, with no sign-in saved in advance unless a test adds one. fill()
 * clears saved settings, opens the screen as the launcher would, types the three fields and
 * presses the start button. Callers then wait for the result: finishing on success, a snackbar or
 * field error on refusal, or a dialog. Some failures come from small local HTTP and HTTPS servers
 * started inside the test, which stand in for an old panel, an unreachable URL and a self-signed
 * certificate.
 */
package com.jallatia.pocketpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jallatia.Panel;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import panel.PanelStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public final Panel panel = new Panel();

    //A first sign-in, from the launcher: nothing saved yet
    LoginActivity fill(String url, String username, String key) {
        // commit() writes synchronously, so the activity built next already sees empty
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        // The launcher intent carries no reconfig extra, which matches a normal app start.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.jallatia.pocketpanel");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        ((EditText) activity.findViewById(R.id.url)).setText(url);
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.api_key)).setText(key);
        // This returns right after the click, while the request may still be running, so callers
        // wait on its outcome.
        activity.findViewById(R.id.get_started_button).performClick();
        return activity;
    }

    @Test
    public void signInSavesTheUserAndOpensTheMenu() throws Exception {
        final LoginActivity activity = fill(panel.url, "admin", "admin-api-key");
        // Finishing is the sign of success; the saved values are checked only after it.
        Panel.waitFor(() -> activity.isFinishing());

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("1", settings.getString("pocketpanel.id", null));
        assertTrue(settings.getBoolean("pocketpanel.access", false));
        // getNextStartedActivity takes started intents off a queue in order, so the menu must have
        // been started before the intro.
        assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(IntroActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInAlreadyGoesStraightToTheMenu() {
        panel.signInAsAdmin();
        // No fields are filled here: the sign-in saved by the rule alone makes the screen forward
        // during setup.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // An empty queue shows that only the menu was started, with no intro for a returning user.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void incompleteInputIsRefusedBeforeAnyRequest() throws Exception {
        // A key made only of a space counts as incomplete.
        LoginActivity activity = fill(panel.url, "admin", " ");
        // A final copy is needed for the lambda, because activity is reassigned below.
        final LoginActivity empty = activity;
        Panel.waitFor(() -> "Please complete all of the fields!".equals(Panel.snackbar(empty)));

        activity = fill(panel.url.replace("http://", ""), "admin", "admin-api-key");
        // The URL error is checked without waiting, so it has to be set during the click itself,
        // before any request.
        assertEquals("Please include the http:// or https:// prefix", ((EditText) activity.findViewById(R.id.url)).getError().toString());
    }

    @Test
    public void panelErrorsAreShown() throws Exception {
        final LoginActivity wrongKey = fill(panel.url, "admin", "wrong-key");
        Panel.waitFor(() -> "Invalid API key".equals(Panel.snackbar(wrongKey)));

        //A failed sign-in, from Settings too, leaves the next start at the sign-in screen
        panel.signInAsAdmin();
        // With the reconfig extra the sign-in screen stays open even though a user is already
        // signed in, which is what lets it act as Settings.
        final LoginActivity settings = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("reconfig", "")).setup().get();
        ((EditText) settings.findViewById(R.id.api_key)).setText("wrong-key");
        settings.findViewById(R.id.get_started_button).performClick();
        Panel.waitFor(() -> "Invalid API key".equals(Panel.snackbar(settings)));
        // Not finishing means a plain start no longer forwards to the menu after the failed
        // re-sign-in.
        assertFalse(Robolectric.buildActivity(LoginActivity.class).setup().get().isFinishing());

        //A panel before API 2.0 has no getCurrentUser
        HttpServer old = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Binding to port 0 lets the system choose a free port, which is read back below. Every
        // path gets a failure reply with the "No such API function" error.
        old.createContext("/", exchange -> {
            byte[] answer = "{\"success\":false,\"errors\":[\"No such API function\"],\"data\":[]}".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        old.start();
        final LoginActivity oldPanel = fill("http://127.0.0.1:" + old.getAddress().getPort() + "/", "admin", "admin-api-key");
        Panel.waitFor(() -> "MultiCraft 2.0 required - speak to your host!".equals(Panel.snackbar(oldPanel)));
        old.stop(0);

        // This assumes nothing listens on loopback port 1, so the connection fails and the screen
        // reports the URL as invalid.
        final LoginActivity nothing = fill("http://127.0.0.1:1/", "admin", "admin-api-key");
        Panel.waitFor(() -> "Invalid panel URL!".equals(Panel.snackbar(nothing)));
    }

    @Test
    public void aCertificateThatFailsValidationCanBeSkipped() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The test resource's store password is also used as the key password in init below.
        store.load(getClass().getResourceAsStream("/selfsigned.p12"), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the defaults; only the server's own key is
        // needed here.
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", new PanelStandIn(Panel.DATA));
        https.start();
        try {
            final LoginActivity activity = fill("https://127.0.0.1:" + https.getAddress().getPort() + "/api.php", "admin", "admin-api-key");
            // The certificate failure is expected to produce a MaterialDialog rather than a
            // snackbar.
            Panel.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals("HTTPS validation failed", dialog.getTitleView().getText().toString());
            // Nothing is saved while the dialog is still open and the user hasn't accepted.
            assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("pocketpanel.id", null));

            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            Panel.waitFor(() -> activity.isFinishing());
            // After the positive button, the sign-in completes and saves user ID "1", as in the
            // plain HTTP case.
            assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity).getString("pocketpanel.id", null));
        } finally {
            // The server is stopped in finally so that a failed assertion doesn't leave the port
            // in use.
            https.stop(0);
        }
    }
}
