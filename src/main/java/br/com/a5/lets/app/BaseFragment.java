/*
 * Base fragment whose only added behaviour is a lazily loaded click animation shared by all
 * fragments.
 */
package br.com.a5.lets.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import br.com.a5.lets.R;

public class BaseFragment extends Fragment {
    /**
     * Static, so the first fragment's activity context loads it and every fragment reuses that one
     * instance.
     */
    private static Animation animation;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public Animation getImageAnimation() {
        if (animation == null) {
            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.image_click_animation);
        }
        return animation;
    }
}
