/*
 * Exercises the rating prompt that home may show on each launch. Elapsed time is faked by
 * rewriting the "first_launch" value in the "app_rater" preferences, and a launch is simulated by
 * starting home again. The test checks that the prompt comes only after five days and ten
 * launches, that the neutral button starts the count over, and that the negative button stops it
 * for good.
 */
package br.com.a5.lets.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.format.DateUtils;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.ui.FeaturedCategoriesActivity;

import launcher.Device;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppRaterTest extends AppTestCase {

    /** Opens the home screen again, as a launch does, and returns the rating prompt if it asks. */
    private static AlertDialog openHomeAgain() {
        // The latest dialog outlives launches, so a prompt is counted only when a new dialog
        // appeared during this start and carries the rating title.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Device.start(new Intent(RuntimeEnvironment.getApplication(), FeaturedCategoriesActivity.class));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != before && "Avalie o Lets".equals(shadowOf(dialog).getTitle().toString()) ? dialog : null;
    }

    /** Five days pass: the first launch that the prompt counts from moves five days back. */
    private static void fiveDaysPass() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_rater", Context.MODE_PRIVATE);
        // Moving the stored first launch five days back makes the prompt see five days gone by
        // with no change to the clock.
        prefs.edit().putLong("first_launch", prefs.getLong("first_launch", 0) - 5 * DateUtils.DAY_IN_MILLIS).commit();
    }

    private static void tap(AlertDialog prompt, int button) {
        prompt.getButton(button).performClick();
        // Idling the main looper runs the work that the button click posted, before the next
        // launch is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void asksAfterFiveDaysAndTenLaunchesUntilNever() {
        openHome();
        fiveDaysPass();
        // openHome was launch 1, so launches 2 to 9 must stay silent and the prompt is expected on
        // the tenth, below.
        for (int launch = 2; launch < 10; launch++) {
            assertNull("launch " + launch, openHomeAgain());
        }
        AlertDialog prompt = openHomeAgain();
        assertEquals("Está gostando do Lets? Que tal nos avaliar na loja? Leva só um minuto. Obrigado pelo apoio!",
                shadowOf(prompt).getMessage().toString());
        tap(prompt, AlertDialog.BUTTON_NEUTRAL);

        // "Later" counts anew: ten launches within five days don't ask.
        for (int launch = 1; launch <= 10; launch++) {
            // After "later", ten launches without moving the time must not ask: the five days
            // count again from that answer.
            assertNull("launch " + launch + " after later", openHomeAgain());
        }
        fiveDaysPass();
        // Five days on, the prompt must come back; if it did not, openHomeAgain returns null and
        // the tap throws.
        tap(openHomeAgain(), AlertDialog.BUTTON_NEGATIVE);

        fiveDaysPass();
        // After "never", no prompt comes even once five more days have passed.
        assertNull("after never", openHomeAgain());
    }
}
