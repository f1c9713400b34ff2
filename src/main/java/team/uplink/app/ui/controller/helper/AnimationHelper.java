package team.uplink.app.ui.controller.helper;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class AnimationHelper {

    private static final long DURATION = 300;

    /**
     * Slides the view horizontally from fromX to toX (x positions within its parent). A view that
     * comes in decelerates, one that goes out accelerates.
     */
    public static void animateX(View view, float fromX, float toX, boolean show) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.X, fromX, toX);
        animator.setDuration(DURATION);
        animator.setInterpolator(show ? new DecelerateInterpolator() : new AccelerateInterpolator());
        animator.start();
    }
}
