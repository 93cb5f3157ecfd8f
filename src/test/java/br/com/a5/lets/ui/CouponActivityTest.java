/*
 * Tests the coupon list opened from settings as MARIA. Four coupons are listed with a code and two
 * dates. Tapping one copies its code to the clipboard and shows a toast. The cancel menu item
 * closes the screen.
 */
package br.com.a5.lets.ui;

import static br.com.a5.lets.ui.PaymentActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import br.com.a5.lets.AppTestCase;
import br.com.a5.lets.R;

import launcher.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CouponActivityTest extends AppTestCase {

    @Test
    public void couponsListCopiesACode() {
        CouponActivity coupons = openSetting(MARIA, "coupons", CouponActivity.class);

        ListView list = (ListView) coupons.findViewById(R.id.listViewForCoupons);
        Device.waitUntil("the coupons", () -> list.getAdapter() != null);
        assertEquals(4, list.getAdapter().getCount());
        // Row 1 is built with a null convertView, so it shows the adapter's data whatever is on
        // screen.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("LETS30", text(row, R.id.textViewCoupon));
        assertEquals("31/12/2030", text(row, R.id.textViewCouponValidDate));
        assertEquals("01/01/2024", text(row, R.id.textViewCouponCreateDate));

        list.performItemClick(row, 1, 1);
        ClipboardManager clipboard = (ClipboardManager) coupons.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the coupon code is copied, as the first item of the primary clip.
        assertEquals("LETS30", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Cupom copiado para o clipboard", ShadowToast.getTextOfLatestToast());

        shadowOf(coupons).clickMenuItem(R.id.coupon_cancel);
        // The cancel item finishes the screen at once, so isFinishing is true right after the
        // click.
        assertTrue(coupons.isFinishing());
    }
}
