package com.jallatia.pocketpanel.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallatia.pocketpanel.R;

/**
 * Gives the screens and the list rows the app's colours.
 */
public class BrandingUtils {

    public static void brand(ActionBar actionBar, Resources resources, Activity activity) {
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(resources.getColor(R.color.primary)));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(resources.getColor(R.color.primaryDark));
        }
    }

    //Colours the text of a row, and of the rows inside it, for its light background
    public static void updateViews(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(group.getResources().getColor(R.color.primaryDark));
            } else if (child instanceof ViewGroup) {
                updateViews((ViewGroup) child);
            }
        }
    }
}
