package app.ui;

import android.view.View;
import android.view.animation.Animation;

/**
 * When an animation ends, starts the next one on the view, so that animations chain (fade out,
 * fade in, hold...).
 */
public class PulseListener implements Animation.AnimationListener {
    public final AnimationHelper helper;
    public final View view;
    public final Animation next;

    public PulseListener(AnimationHelper helper, View view, Animation next) {
        this.helper = helper;
        this.view = view;
        this.next = next;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        helper.startNext(view, next);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
