/*
 * The host's part under Robolectric, which stands in for the Android device here: it launches the
 * app as Android's launcher does, answers its permission requests as a user who allows them, opens
 * the activities the app starts and runs the main looper while Volley talks to the backend.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

public final class Device {

    private static final long TIMEOUT_MS = 60000;

    private Device() {
    }

    /** Runs the main looper until the condition holds, while the network threads do their work. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app through the launcher intent of its manifest. */
    public static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        installPlayServices(context);
        grantInstallPermissions(context);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(intent);
    }

    /** Creates, starts and resumes the activity that the intent names, as Android would. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            allowPermissions(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the activity starts another one of the given type, and opens it. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        ShadowActivity shadow = shadowOf(from);
        Intent[] started = new Intent[1];
        waitUntil(type.getSimpleName() + " to start", () -> {
            Intent next;
            while ((next = shadow.getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    started[0] = next;
                    return true;
                }
            }
            return false;
        });
        return type.cast(start(started[0]));
    }

    /**
     * The device has Google Play services and the Play Store, signed with the certificate that the
     * Play services library checks, as a phone with Google's apps has them.
     */
    private static void installPlayServices(Context context) {
        try {
            Class<?> certificates = Class.forName("com.google.android.gms.common.zzd$zzd");
            java.lang.reflect.Field known = certificates.getDeclaredField("zzafK");
            known.setAccessible(true);
            Object certificate = ((Object[]) known.get(null))[0];
            java.lang.reflect.Method bytes = Class.forName("com.google.android.gms.common.zzd$zza").getDeclaredMethod("getBytes");
            bytes.setAccessible(true);
            android.content.pm.Signature signature = new android.content.pm.Signature((byte[]) bytes.invoke(certificate));
            for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
                android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
                info.packageName = name;
                info.versionCode = com.google.android.gms.common.GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;
                info.signatures = new android.content.pm.Signature[] {signature};
                info.applicationInfo = new android.content.pm.ApplicationInfo();
                info.applicationInfo.packageName = name;
                info.applicationInfo.enabled = true;
                shadowOf(context.getPackageManager()).installPackage(info);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Android grants the manifest's normal permissions at install; dangerous ones are asked for at run time. */
    private static void grantInstallPermissions(Context context) {
        java.util.List<String> dangerous = java.util.Arrays.asList(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.GET_ACCOUNTS,
                android.Manifest.permission.CAMERA);
        try {
            for (String name : context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (!dangerous.contains(name)) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The user taps "allow" on the permission dialog, when the activity asked. */
    private static void allowPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
