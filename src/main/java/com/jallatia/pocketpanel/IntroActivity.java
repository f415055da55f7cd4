/*
 * Shows a three-slide introduction over the login screen, which starts it only when no verified
 * user id is saved and the screen is not in reconfiguration mode; init adds the slides and
 * pressing done closes it.
 */
package com.jallatia.pocketpanel;

import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class IntroActivity extends AppIntro2 {

    @Override
    public void init(Bundle savedInstanceState) {

        // Uses AppIntro's default slides: a title, description, image and background colour.
        addSlide(AppIntroFragment.newInstance("Welcome to PocketPanel", "Access your MultiCraft servers on the go!", R.drawable.logo_rectangle_white, getResources().getColor(R.color.primaryDark)));
        addSlide(AppIntroFragment.newInstance("Your servers, accessible anywhere", "A fully native, material design inspired control panel (we're not associated with MultiCraft, property of xhost.ch)", R.drawable.intro_two, getResources().getColor(R.color.secondary)));
        addSlide(AppIntroFragment.newInstance("Be in the know, always", "With notifications, widgets and more, you'll always be up to date", R.drawable.intro_three, getResources().getColor(R.color.primary)));

    }

    @Override
    public void onDonePressed() {
        // Finishing returns the user to the login screen underneath, which stays open while the
        // introduction runs.
        finish();
    }
}
