/*
 * Stand-in for card.io's IntentUtil (card.io's scanner SDK; the camera scanner is a device). The
 * stand-in scanner has no settings to hand on to the entry screen; ScanResultTask copies the
 * caller's extras itself.
 */
package io.card.payment;

import android.content.Intent;

final class IntentUtil {

    static void populate(Intent from, Intent to, CardScanner scanner) {
    }
}
