package br.com.a5.lets.util;

import android.content.Context;

import br.com.a5.lets.app.LetsApplication;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends screen views through the application's tracker. Only the application context is kept,
 * because one screen calls this before its own super.onCreate; the tracker itself is the
 * application's single one, so each call gets a fresh syncer over it.
 */
public class AnalyticsSyncer {

    private final LetsApplication application;

    private AnalyticsSyncer(Context context) {
        application = (LetsApplication) context.getApplicationContext();
    }

    public static AnalyticsSyncer getInstance(Context context) {
        return new AnalyticsSyncer(context);
    }

    public void sendScreen(String title) {
        Tracker tracker = application.getTracker();
        tracker.setScreenName(title);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
