package br.com.a5.lets.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;

/**
 * Asks the user to rate the app once it has been launched often enough over enough days. Each
 * show() counts a launch; the count and the first-launch date live in this class's own
 * preferences. "Later" starts counting anew, "rate now" and "never" stop the prompt for good.
 */
public class AppRater {

    private static final String PREFS = "app_rater";
    private static final String LAUNCHES = "launches";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String NEVER = "never";

    private final Context context;
    private int daysBeforePrompt;
    private int launchesBeforePrompt;
    private int title, explanation, rateNow, later, never;

    public AppRater(Context context) {
        this.context = context;
    }

    public void setDaysBeforePrompt(int days) {
        daysBeforePrompt = days;
    }

    public void setLaunchesBeforePrompt(int launches) {
        launchesBeforePrompt = launches;
    }

    /**
     * String resource ids of the dialog title, message and its three buttons.
     */
    public void setPhrases(int title, int explanation, int rateNow, int later, int never) {
        this.title = title;
        this.explanation = explanation;
        this.rateNow = rateNow;
        this.later = later;
        this.never = never;
    }

    public void show() {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(NEVER, false)) {
            return;
        }
        long now = System.currentTimeMillis();
        int launches = prefs.getInt(LAUNCHES, 0) + 1;
        long firstLaunch = prefs.getLong(FIRST_LAUNCH, now);
        prefs.edit().putInt(LAUNCHES, launches).putLong(FIRST_LAUNCH, firstLaunch).apply();

        if (launches < launchesBeforePrompt || now - firstLaunch < daysBeforePrompt * DateUtils.DAY_IN_MILLIS) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(explanation)
                .setPositiveButton(rateNow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(NEVER, true).apply();
                        openStore();
                    }
                })
                .setNeutralButton(later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().remove(LAUNCHES).remove(FIRST_LAUNCH).apply();
                    }
                })
                .setNegativeButton(never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(NEVER, true).apply();
                    }
                })
                .show();
    }

    // The store app when there is one, the store's web page otherwise.
    private void openStore() {
        String id = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + id)));
        }
    }
}
