package br.com.a5.lets.util;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * Shows or hides a view with a short fade. The visibility changes at once, so the view is in its
 * final state even while the fade runs.
 */
public class AnimationUtil {

    public static void showView(View view, Context context) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        }
    }

    public static void hideView(View view, Context context) {
        if (view.getVisibility() != View.GONE) {
            view.setVisibility(View.GONE);
            view.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
        }
    }
}
