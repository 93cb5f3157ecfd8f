package br.com.a5.lets.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;
import br.com.a5.lets.ui.FeaturedCategoriesActivity;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import launcher.Device;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.Set;

public class BaseActivityGcmTest extends AppTestCase {

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("USELE75@NDR01D@PP", Context.MODE_PRIVATE);
    }

    /** Waits until the app has registered and stored its id, and returns it. */
    private static String registered() {
        Device.waitUntil("the registration to be stored", () -> prefs().getInt("appVersion", 0) == 1
                && !prefs().getBoolean("ERROR_TO_SAVE_REG_ID", true));
        return prefs().getString("registration_id", "");
    }

    /** The notification toggle of the settings, opened as a signed-in user. */
    private CheckBox openToggle(FeaturedCategoriesActivity home) {
        return (CheckBox) openSettings(home).findViewById(R.id.checkBoxNotification);
    }

    /** Waits until the screen's progress dialog is gone. */
    private static void settle() {
        Device.waitUntil("the progress dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static long savedDevices() {
        return ShadowLog.getLogsForTag("Volley").stream().filter(log -> log.msg.endsWith("/save-device")).count();
    }

    @Test
    public void startRegistersTheDeviceAndLoginSendsItForTheUser() throws IOException {
        // An id stored by an older version of the app is not used again.
        prefs().edit().putString("registration_id", "old-id").putInt("appVersion", 0).commit();
        FeaturedCategoriesActivity home = openHome();
        String id = registered();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(GoogleCloudMessaging.getInstance(app).register(app.getString(R.string.sender_id_gcm)), id);
        assertEquals(Set.of(id), backend.devices(null));

        signIn(home, MARIA, PASSWORD);
        Device.waitUntil("Maria's device to be saved", () -> backend.devices(MARIA).contains(id));
    }

    @Test
    public void settingsToggleSendsTheChoiceOnceEvenWhenItFails() {
        FeaturedCategoriesActivity home = openHome();
        registered();
        signIn(home, MARIA, PASSWORD);
        CheckBox toggle = openToggle(home);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        settle();

        // The server keeps the choice: the settings open again with notifications off.
        ((Activity) toggle.getContext()).finish();
        toggle = openToggle(home);
        assertFalse(toggle.isChecked());

        // Offline, the choice is sent once, then put back with an error.
        backend.stop();
        long sent = savedDevices();
        toggle.performClick();
        Device.waitUntil("the error", () -> "Erro".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertFalse(toggle.isChecked());
        assertEquals(sent + 1, savedDevices());
    }
}
