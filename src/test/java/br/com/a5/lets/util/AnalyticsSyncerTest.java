/*
 * Reads the application's Analytics tracker to check its tracking id and that each opened screen
 * writes its own screen name into it.
 */
package br.com.a5.lets.util;

import static org.junit.Assert.assertEquals;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.app.LetsApplication;
import br.com.a5.lets.ui.FeaturedCategoriesActivity;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;

public class AnalyticsSyncerTest extends AppTestCase {

    @Test
    public void eachScreenNamesItselfOnTheApplicationsTracker() {
        FeaturedCategoriesActivity home = openHome();
        Tracker tracker = ((LetsApplication) home.getApplication()).getTracker();
        // "&tid" is the tracker's tracking-id field and "&cd" its screen-name field. Each screen
        // overwrites "&cd", so the value after openLogin names the login screen.
        assertEquals("UA-00000000-1", tracker.get("&tid"));
        assertEquals("Android - Home - Banners", tracker.get("&cd"));

        openLogin(home);
        assertEquals("Android - Login", tracker.get("&cd"));
    }
}
