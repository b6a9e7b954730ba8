package app.ui;

import android.view.View;
import android.view.animation.Animation;

/**
 * Runs the scanner's chained animations; the scanner keeps one shared instance.
 */
public class AnimationHelper {
    public static AnimationHelper instance;

    public void startNext(View view, Animation next) {
        view.startAnimation(next);
    }
}
