/*
 * Handles push intents that UseletsBroadCastReceiver forwards while it holds a wake lock, and runs
 * them on the IntentService worker thread. For ordinary GCM data messages it reads message, title,
 * value, key and categoryTitle from the extras. It then posts one notification whose tap opens
 * StartActivity with those values as extras. Send-error and deleted messages, other types and
 * intents with empty extras end without a notification. Whatever happens, completeWakefulIntent
 * runs last, so the receiver's wake lock is released.
 */
package br.com.a5.lets.app;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import br.com.a5.lets.R;
import br.com.a5.lets.ui.StartActivity;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class UseletsIntentService extends IntentService {

	/**
	 * The name passed to super labels the IntentService worker thread.
	 */
	public UseletsIntentService() {
		super(UseletsIntentService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // The getMessageType() intent parameter must be the intent you received
            // in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);

            // An empty extras bundle skips all handling and goes straight to the wake lock release
            // in finally.
            if (!extras.isEmpty()) {
                // Send-error and deleted types are matched only to be dropped, and any unlisted
                // type falls through the same way, so only data messages notify.
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
                    ;
                else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
                    ;
                else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    // A missing key makes Bundle.getString return null, and that null is passed on
                    // into the notification and its intent extras.
                    sendNotification(extras.getString("message"), extras.getString("title"),
                            extras.getString("value"), extras.getString("key"), extras.getString("categoryTitle"));
                }
            }
        } finally {
            // Release the wake lock provided by the WakefulBroadcastReceiver, whatever happened.
            UseletsBroadCastReceiver.completeWakefulIntent(intent);
        }
    }

	/**
	 * Builds and posts the notification, and key decides where a tap leads: keys other than ORDER
	 * pass key and value through to StartActivity, while ORDER in any case sends it to the home
	 * operation with title and msg.
	 */
	private void sendNotification(String msg, String title, String value, String key, String categoryTitle) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Padrao de vibracao: 0 (espera inicial), 1 (primeira vibracao), 2 (proxima vibracao) ...
        long[] vibrate = {500,500,500};

        //Seleciona o Ringtone de mensagem
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Falls back to the default ringtone when the device has no default notification sound.
        if (notificationSound == null) {
            // Toque de chamada
            notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if(notificationSound == null){
                notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        // Lollipop and later get a separate small-icon resource from older releases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		    mBuilder.setSmallIcon(R.mipmap.notification_logo);
        else
            mBuilder.setSmallIcon(R.mipmap.notification_logo_new);

        mBuilder.setContentTitle(title);
        // BigTextStyle lets a long msg expand beyond the single line that setContentText shows
        // when collapsed.
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        mBuilder.setContentText(msg);
        // Auto-cancel removes the notification once the user taps it.
        mBuilder.setAutoCancel(true);
        // The LED blinks 500 ms on and 500 ms off.
        mBuilder.setLights(Color.argb(255, 255, 84, 0), 500, 500);
        mBuilder.setVibrate(vibrate);
        mBuilder.setSound(notificationSound);

        mBuilder.setColor(getResources().getColor(R.color.colorPrimary));

        PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0);
        Intent resultIntent;
        PendingIntent resultPendingIntent;

        // Calling equalsIgnoreCase on the literal avoids a null dereference, so a missing key
        // takes this branch and stores a null operation.
        if(!("ORDER".equalsIgnoreCase(key))){

            resultIntent = new Intent(this, StartActivity.class);
            resultIntent.putExtra("PUSH_GCM_OPERATION",key);
            resultIntent.putExtra("PUSH_GCM_VALUE_OPERATION", value);

            // The category title extra is added only when the message carried one.
            if (categoryTitle != null)
                resultIntent.putExtra("PUSH_GCM_OPERATION_CATEOGRY_TITLE", categoryTitle);

            // Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses the same
            // PendingIntent, whose extras are replaced by the latest message's.
            resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            resultIntent = new Intent(this, StartActivity.class);
            // ORDER messages always route to home, carrying title as the value and msg under its
            // own extra instead of the message's key and value.
            resultIntent.putExtra("PUSH_GCM_OPERATION","home");
            resultIntent.putExtra("PUSH_GCM_VALUE_OPERATION", title);
            resultIntent.putExtra("PUSH_GCM_OPERATION_HOME", msg);
            resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        mBuilder.setContentIntent(resultPendingIntent);
        // The fixed id 198 makes each new notification replace the one still shown instead of
        // stacking.
        mNotificationManager.notify(198, mBuilder.build());
    }
}
