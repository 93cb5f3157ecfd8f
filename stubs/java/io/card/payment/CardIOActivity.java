/*
 * Stand-in for card.io's CardIOActivity (card.io's scanner SDK; the camera scanner is a device).
 * Its scanner finds no card, so it goes straight to manual entry through ScanResultTask and hands
 * the card typed there back to whoever started it.
 */
package io.card.payment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

public class CardIOActivity extends Activity {

    public static final String EXTRA_SCAN_RESULT = "io.card.payment.scanResult";

    static Bitmap cachedBitmap;

    CardScanner scanner = new CardScanner();

    CreditCard scanResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen waits for the entry it already opened.
        if (savedInstanceState == null) {
            new ScanResultTask(this, getIntent()).run();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards DataEntryActivity's card.
        setResult(resultCode, data);
        finish();
    }
}
