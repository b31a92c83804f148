package utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;

/**
 * Helpers for what the device shows.
 */
public class DeviceInfo {

    /** Flashes the view's background to draw the eye to it, then clears it. */
    public static void highlight(View view) {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), Color.TRANSPARENT, 0xFFFFE082, Color.TRANSPARENT);
        animator.setDuration(1200);
        animator.addUpdateListener(a -> view.setBackgroundColor((int) a.getAnimatedValue()));
        animator.start();
    }
}
