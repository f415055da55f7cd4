/*
 * Checks that the intro shows three slides and that stepping through them with next, next and then
 * done finishes the activity.
 */
package com.jallatia.pocketpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void threeSlidesThenDoneClosesIt() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();

        assertEquals(3, activity.getSlides().size());
        // Two clicks on next move from the first slide to the third, and only then is done
        // pressed.
        activity.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
        activity.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
        activity.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        assertTrue(activity.isFinishing());
    }
}
