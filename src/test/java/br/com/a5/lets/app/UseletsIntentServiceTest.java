/*
 * Tests push notifications end to end. deliver broadcasts a GCM message, lets the receiver start
 * UseletsIntentService, runs the service on the test thread and returns the notification it
 * posted. tap starts the notification's intent and follows the splash to home. What home then does
 * depends on the push's key: a category key or a product key opens that screen, ORDER shows the
 * message as a toast, and a push with no key opens nothing more.
 */
package br.com.a5.lets.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.ui.CategoryDetailsActivity;
import br.com.a5.lets.ui.FeaturedCategoriesActivity;
import br.com.a5.lets.ui.ProductDetailsActivity;

import launcher.Device;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UseletsIntentServiceTest extends AppTestCase {

    /**
     * GCM delivers the push as an ordered broadcast to the manifest's receiver, which starts the
     * service; the service posts notification 198.
     */
    private static Notification deliver(String... extras) {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Extras come as alternating key and value; an odd count throws on extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            push.putExtra(extras[i], extras[i + 1]);
        }
        app.sendOrderedBroadcast(push, null);
        // Idling the main looper runs the broadcast receiver, which queues the service start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Skips other services the app started. If no start for this service is queued, started
        // becomes null and the loop throws.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(UseletsIntentService.class.getName()));
        // Runs the service's handler synchronously, so the notification is already posted when
        // this returns.
        Robolectric.buildIntentService(UseletsIntentService.class, started).create().handleIntent();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(198);
    }

    /** The user taps the notification: Android starts its intent, and the splash hands over to home. */
    private static FeaturedCategoriesActivity tap(Notification notification) {
        // The intent inside the notification's PendingIntent is the one Android would start on a
        // tap.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        return Device.follow(Device.start(intent), FeaturedCategoriesActivity.class);
    }

    /** The screen opens no other screen. */
    private static void assertOpensNothing(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Drains every queued start. An intent with no component passes; any explicit screen fails
        // the test.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            assertNull(next.toString(), next.getComponent());
        }
    }

    @Test
    public void categoryPushOpensTheCategoryOnce() {
        openHome();
        Notification notification = deliver("message", "Vestidos com 30% de desconto", "title", "Promoção",
                "key", "category", "value", "vestidos", "categoryTitle", "Vestidos");
        assertEquals("Promoção", shadowOf(notification).getContentTitle());
        assertEquals("Vestidos com 30% de desconto", shadowOf(notification).getContentText());

        FeaturedCategoriesActivity home = tap(notification);
        CategoryDetailsActivity category = Device.follow(home, CategoryDetailsActivity.class);
        assertEquals("VESTIDOS", category.getSupportActionBar().getTitle());

        // Back on home, turning the phone rebuilds the screen without opening the category again.
        category.finish();
        // Recreating home mimics a rotation; if the push's intent were acted on again, the
        // category would open a second time.
        home.recreate();
        assertOpensNothing(home);
    }

    @Test
    public void productPushOpensTheProduct() {
        openHome();
        FeaturedCategoriesActivity home = tap(deliver("message", "Chegou o vestido floral", "title", "Novidade",
                "key", "product", "value", "1"));
        ProductDetailsActivity product = Device.follow(home, ProductDetailsActivity.class);
        assertEquals("VESTIDO CURTO FLORAL", product.getSupportActionBar().getTitle());
    }

    @Test
    public void orderPushShowsItsMessageAndAPushWithoutKeyOpensHome() {
        openHome();
        // An ORDER push carries no value; its message reaches the user only as a toast.
        tap(deliver("message", "Seu pedido 100002 saiu para entrega", "title", "Pedido", "key", "ORDER"));
        assertEquals("Seu pedido 100002 saiu para entrega", ShadowToast.getTextOfLatestToast());

        // Clears the earlier toast, so the null check below covers only the keyless push.
        ShadowToast.reset();
        Notification notification = deliver("message", "Aproveite o fim de semana", "title", "Lets");
        assertEquals("Aproveite o fim de semana", shadowOf(notification).getContentText());
        assertOpensNothing(tap(notification));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
