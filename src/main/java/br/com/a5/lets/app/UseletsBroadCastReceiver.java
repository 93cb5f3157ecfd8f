package br.com.a5.lets.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands every received broadcast to UseletsIntentService while holding a wake lock, so the device
 * cannot sleep before the service starts.
 */
public class UseletsBroadCastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that UseletsIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                UseletsIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
