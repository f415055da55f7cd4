package android.support.v7.internal.view;

import android.content.Context;

/**
 * Stand-in: appcompat 23.2.1 moved this class to android.support.v7.view, where it is served; this
 * keeps the old name that the apps import.
 */
public class ContextThemeWrapper extends android.support.v7.view.ContextThemeWrapper {

    public ContextThemeWrapper(Context base, int themeResId) {
        super(base, themeResId);
    }
}
