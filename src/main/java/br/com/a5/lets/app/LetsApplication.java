/*
 * Sets up process-wide state at start-up: SessionManager and VolleyRequestFacade are initialized
 * before any activity runs, and the banner timestamp is reset to now. That reset makes
 * BaseActivity.onResume skip the top-menu refresh until the interval has passed within this
 * process. The class also hands out a single analytics Tracker created on first use.
 */
package br.com.a5.lets.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import br.com.a5.lets.R;
import br.com.a5.lets.net.VolleyRequestFacade;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;

public class LetsApplication extends Application {

    Tracker tracker = null;

    @Override
    public void onCreate() {
        super.onCreate();

        SessionManager.initialize(this);

        VolleyRequestFacade.initialize(this);

        SharedPreferences prefs = getSharedPreferences("USELE75@NDR01D@PP",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong("LAST_BANNER_UPDATE", Calendar.getInstance().getTimeInMillis());

        editor.commit();
    }

    /**
     * Synchronized, so concurrent first calls still create only one tracker.
     */
    public synchronized Tracker getTracker(){
        if(tracker==null){
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(getResources().getString(R.string.analytics_id));
        }
        return tracker;
    }

}
