/*
 * Tests the full-screen photo viewer reached from a product's pager: paging with the left and
 * right buttons, double-tap zoom, pinch zoom bounded between one and two times, and dragging that
 * keeps the pivot inside the photo. The helpers build raw MotionEvents and dispatch them straight
 * to the photo view, so timings and coordinates are set by hand. doubleTap sends two quick taps,
 * and pinch sends a two-finger down, a move at each span, then both lifts. fingers places the
 * pointers on a horizontal line centred at x 160.
 */
package br.com.a5.lets.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;

import launcher.Device;

import org.junit.Test;

public class ImageSliderActivityTest extends AppTestCase {

    @Test
    public void photoOpensFullScreenPagesAndZooms() {
        ImageSliderActivity slider = openSlider();

        assertEquals("Vestido Curto Floral", slider.getSupportActionBar().getTitle());
        ViewPager pager = (ViewPager) slider.findViewById(R.id.product_details_pager);
        assertEquals(2, pager.getAdapter().getCount());
        View left = slider.findViewById(R.id.product_details_left_button);
        View right = slider.findViewById(R.id.product_details_right_button);
        // On the first of the two photos the left button is hidden; after one click right, the
        // last photo hides the right button instead.
        assertEquals(View.GONE, left.getVisibility());
        right.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.GONE, right.getVisibility());
        left.performClick();
        assertEquals(0, pager.getCurrentItem());

        View photo = pager.getChildAt(0);
        doubleTap(photo);
        // Each double tap toggles the scale between 2 and 1.
        assertEquals(2f, photo.getScaleX(), 0);
        doubleTap(photo);
        assertEquals(1f, photo.getScaleX(), 0);

        shadowOf(slider).clickMenuItem(R.id.settings_menu_cancel);
        assertTrue(slider.isFinishing());
    }

    @Test
    public void zoomStaysBetweenOneAndTwoTimesAndThePhotoInItsFrame() {
        View photo = ((ViewGroup) openSlider().findViewById(R.id.product_details_pager)).getChildAt(0);

        // The span grows from 200 to 450, a ratio of 2.25, which the zoom caps at 2.
        pinch(photo, 200, 300, 450);
        assertEquals(2f, photo.getScaleX(), 0);
        // Starting from 2 times, 400 shrinking to 180 gives 2 × 0.45 = 0.9, which is raised to the
        // floor of 1.
        pinch(photo, 400, 300, 180);
        assertEquals(1f, photo.getScaleX(), 0);
        // A pinch goes on from the double tap's zoom
        doubleTap(photo);
        // Starting from the double tap's 2 times, 250 to 225 is a ratio of 0.9, so 2 × 0.9 = 1.8.
        pinch(photo, 250, 240, 225);
        assertEquals(1.8f, photo.getScaleX(), 0.01);

        // Dragging far to the left or up moves the pivot no further than the photo's edge
        long t = SystemClock.uptimeMillis();
        for (int xy = 300; xy >= 0; xy -= 100) {
            // Down at (300, 300), then moves to (200, 200), (100, 100) and (0, 0), 100 ms apart.
            photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - xy, xy == 300 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xy, xy, 0));
        }
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(photo.getWidth(), photo.getPivotX(), 0);
        assertEquals(photo.getHeight(), photo.getPivotY(), 0);
    }

    private ImageSliderActivity openSlider() {
        ProductDetailsActivity product = openProduct(openHome(), "1");
        frames();
        // The photo tapped is the second child of the product pager's first page, which opens the
        // slider.
        ViewPager pager = (ViewPager) product.findViewById(R.id.product_details_pager);
        ((ViewGroup) pager.getChildAt(0)).getChildAt(1).performClick();
        ImageSliderActivity slider = Device.follow(product, ImageSliderActivity.class);
        frames();
        return slider;
    }

    private static void doubleTap(View photo) {
        long t = SystemClock.uptimeMillis();
        // The second tap comes 150 ms after the first, and each lifts 50 ms after it went down,
        // keeping both well inside Android's double-tap window.
        for (long tap : new long[] {t, t + 150}) {
            photo.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, 100, 100, 0));
            photo.dispatchTouchEvent(MotionEvent.obtain(tap, tap + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
    }

    /** Two fingers on a line moving apart or together; the pinch starts at the first span. */
    private static void pinch(View photo, float... spans) {
        long t = SystemClock.uptimeMillis();
        // The first finger goes down at a span 40 short of the first one, so the first move is a
        // real change of distance.
        photo.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, 1, spans[0] - 40));
        // The pointer-down action is combined with pointer index 1 shifted into place, marking the
        // second finger as the one that joined.
        photo.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, spans[0] - 40));
        for (int i = 0; i < spans.length; i++) {
            // Moves come 20 ms apart, and the first one brings the fingers to spans[0].
            photo.dispatchTouchEvent(fingers(t + 20 * i + 20, MotionEvent.ACTION_MOVE, 2, spans[i]));
        }
        float last = spans[spans.length - 1];
        // Both lifts reuse the last span so no further change of distance is reported.
        photo.dispatchTouchEvent(fingers(t + 500, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, last));
        photo.dispatchTouchEvent(fingers(t + 500, MotionEvent.ACTION_UP, 1, last));
    }

    private static MotionEvent fingers(long time, int action, int count, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits at 160 − span/2 and finger 1 at 160 + span/2, both at y 200; a span of
            // 200 puts them at 60 and 260.
            coords[i].x = 160 + (i == 0 ? -span : span) / 2;
            coords[i].y = 200;
        }
        return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
