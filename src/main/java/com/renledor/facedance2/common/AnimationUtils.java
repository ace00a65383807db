/*
 * Static helpers that run view animations: an endlessly repeating fade and several scale effects.
 * Every scale pivots at the fixed point 50, 50 pixels from the view's top-left, not its centre.
 * None sets fillAfter, so the view returns to normal size when a scale ends. Two zoom helpers call
 * animationZoomIn from their end callbacks, so one call plays a grow-then-shrink sequence.
 */
package com.renledor.facedance2.common;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

public class AnimationUtils {

    /**
     * Runs both fades at once; passing false lets each keep its own interpolator. Both last 3000
     * ms and repeat forever, with the fade-out starting 1000 ms later. The set multiplies their
     * alpha values, so the view keeps pulsing until its animation is cleared.
     */
    public static void animationFadeInFadeOut(View view) {
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setRepeatCount(Animation.INFINITE);
        fadeIn.setDuration(3000);

        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(1000);
        fadeOut.setRepeatCount(Animation.INFINITE);
        fadeOut.setDuration(3000);

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);
        animation.setRepeatMode(Animation.RESTART);
        view.setAnimation(animation);

    }

    /**
     * Scales from the start factors to the end factors over duration milliseconds; 1 is normal
     * size.
     */
    public static void animationZoomOut(final View view, float fromX, float toX, float fromY, float toY, int duration) {
        Animation animation = new ScaleAnimation(fromX, toX, fromY, toY, 50, 50);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(duration);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

    public static void animationZoomOutReward(final View view) {
        // Doubles the view over 500 ms; the chained animationZoomIn starts from 1.05, so the view
        // drops to 1.05 and then eases back to normal.
        Animation animation = new ScaleAnimation(1f, 2f, 1f, 2f, 50, 50);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(500);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AnimationUtils.animationZoomIn(view);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

    /**
     * A 200 ms pulse: 100 ms growing to 1.05, then animationZoomIn shrinks it back. view is final
     * because the listener captures it.
     */
    public static void animationZoomOut(final View view) {
        Animation animation = new ScaleAnimation(1f, 1.05f, 1f, 1.05f, 50, 50);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(100);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AnimationUtils.animationZoomIn(view);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

    /**
     * Shrinks from 1.05 to normal over 100 ms and chains nothing, so it ends both sequences.
     */
    public static void animationZoomIn(View view) {
        Animation animation = new ScaleAnimation(1.05f, 1f, 1.05f, 1f, 50, 50);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(100);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animation);
    }

}
