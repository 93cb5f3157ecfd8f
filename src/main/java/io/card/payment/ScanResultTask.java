/*
 * Hands a finished card scan, or a switch to manual entry, from CardIOActivity to
 * DataEntryActivity when run. It copies request data through IntentUtil, releases the activity's
 * scanner and moves its bitmap into the shared static cache. It also consumes the activity's scan
 * result, so that result is not sent again.
 */
package io.card.payment;

import android.content.Intent;
import android.view.WindowManager;

final class ScanResultTask
  implements Runnable
{
  private CardIOActivity activity;
  private Intent requestIntent;

  ScanResultTask(CardIOActivity activity, Intent requestIntent)
  {
    this.activity = activity;
    this.requestIntent = requestIntent;
  }

  public final void run()
  {
    this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    Intent intent = new Intent(this.activity, DataEntryActivity.class);
    IntentUtil.populate(this.requestIntent, intent, this.activity.scanner);
    if (this.activity.scanner != null)
    {
      this.activity.scanner.release();
      // The previously cached bitmap is recycled before the scanner's bitmap replaces it.
      if ((CardIOActivity.cachedBitmap != null) && (!CardIOActivity.cachedBitmap.isRecycled()))
        CardIOActivity.cachedBitmap.recycle();
      CardIOActivity.cachedBitmap = this.activity.scanner.getBitmap();
    }
    if (this.activity.scanResult != null)
    {
      intent.putExtra(CardIOActivity.EXTRA_SCAN_RESULT, this.activity.scanResult);
      this.activity.scanResult = null;
    }
    else
    {
      // Without a scan result, this flag marks the hand-off as manual entry.
      intent.putExtra("io.card.payment.manualEntryScanResult", true);
    }
    intent.putExtras(this.activity.getIntent());
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    this.activity.startActivityForResult(intent, 10);
  }
}
