package br.com.a5.lets;

import android.app.Activity;

import br.com.a5.lets.ui.FeaturedCategoriesActivity;

import backend.ShopBackend;
import launcher.Device;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's tests: the backend stand-in runs in-process, back at its seeded state for each
 * test, and the app is started and driven through launcher.Device as Android and a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected ShopBackend backend;

    @Before
    public void startBackend() {
        backend = ShopBackend.start();
        backend.reset();
    }

    /** Launches the app and waits until the splash hands over to the home screen. */
    protected FeaturedCategoriesActivity openHome() {
        Activity splash = Device.launch();
        return Device.follow(splash, FeaturedCategoriesActivity.class);
    }
}
