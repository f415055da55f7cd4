package com.jallatia.multicraftportable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jallatia.Panel;

import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the multicraftportable screen tests share: a stand-in panel per test and a few looks at the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {

    @Rule
    public final Panel panel = new Panel();

    /** The intent of the next activity the app started, which must be of this class. */
    static Intent next(Class<? extends Activity> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static Intent forServer(Class<? extends Activity> type, String id) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("serverID", id);
    }

    /** The server screen of that server, signed in as admin, once its first load has finished. */
    ServerActivity server(String id) throws Exception {
        panel.signInAsAdmin();
        final ServerActivity activity = Robolectric.buildActivity(ServerActivity.class, forServer(ServerActivity.class, id)).setup().get();
        Panel.waitFor(() -> !text(activity, R.id.server_status).isEmpty());
        return activity;
    }

    /** The text of that view, "" while the screen has no such view. */
    static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }
}
