/*
 * Stand-in for card.io's camera scanner (card.io's scanner SDK; the camera scanner is a device):
 * it never sees a card nor keeps a frame.
 */
package io.card.payment;

import android.graphics.Bitmap;

class CardScanner {

    void release() {
    }

    Bitmap getBitmap() {
        return null;
    }
}
