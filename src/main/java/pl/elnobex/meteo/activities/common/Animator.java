/*
 * Runs short property animations on a view's alpha, scale or RelativeLayout right margin. Each
 * animation starts from the view's current value, so a new one continues from wherever an earlier
 * one left the view. The shorter fadeIn and fadeOut overloads fill in 300 ms and no delay, then
 * pass to the four-argument forms. Every listener is optional: a null one is simply not
 * registered.
 */
package pl.elnobex.meteo.activities.common;

import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.RelativeLayout;

public class Animator {

    public static void fadeIn (View view, AnimatorListener listener) {
        fadeIn(view, 300, 0, listener);
    }

    public static void fadeIn (View view, int time, AnimatorListener listener) {
        fadeIn(view, time, 0, listener);
    }

    /**
     * Animates alpha from getAlpha() to 1. A view left at 0.4 by an interrupted fade-out goes from
     * 0.4 to 1 over time milliseconds, after delay milliseconds.
     */
    public static void fadeIn (View view, int time, int delay, AnimatorListener listener) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 1f);
        anim.setDuration(time);
        anim.setStartDelay(delay);
        if (listener != null) {
            anim.addListener(listener);
        }
        anim.start();
    }

    public static void fadeOut (View view, AnimatorListener listener) {
        fadeOut(view, 300, 0, listener);
    }

    public static void fadeOut (View view, int time, AnimatorListener listener) {
        fadeOut(view, time, 0, listener);
    }

    /**
     * Only alpha changes: visibility and layout are left as they are, so the faded view keeps its
     * space.
     */
    public static void fadeOut (View view, int time, int delay, AnimatorListener listener) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 0f);
        anim.setDuration(time);
        anim.setStartDelay(delay);
        if (listener != null) {
            anim.addListener(listener);
        }
        anim.start();
    }

    public static void fadeTo (View view, float alpha, int time, AnimatorListener listener) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), alpha);
        anim.setDuration(time);
        if (listener != null) {
            anim.addListener(listener);
        }
        anim.start();
    }

    /**
     * Two independent animators with the same duration start one after the other. The listener is
     * attached only to the X animator, so its callbacks follow the X scale, and the Y animation
     * runs alongside with no listener.
     */
    public static void scaleTo (View view, float scaleX, float scaleY, int time, AnimatorListener listener) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "scaleX", view.getScaleX(), scaleX);
        anim.setDuration(time);
        if (listener != null) {
            anim.addListener(listener);
        }
        anim.start();
        anim = ObjectAnimator.ofFloat(view, "scaleY", view.getScaleY(), scaleY);
        anim.setDuration(time);
        anim.start();
    }

    /**
     * The view must have RelativeLayout params, or the cast throws ClassCastException. Each frame
     * sets the animated value as the right margin and marginAll on the left, top and bottom. For
     * example, a rightMargin of 16 with margin 100 moves through the values from 16 to 100 over a
     * fixed 300 ms.
     */
    public static void animateMarginRight (final View view, final int margin, final int marginAll) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

        ValueAnimator valueAnimator = ValueAnimator.ofInt(lp.rightMargin, margin);
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The params are read again on every frame, and setLayoutParams asks for a new
                // layout so that the change shows.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                lp.setMargins(marginAll, marginAll, (int) animation.getAnimatedValue(), marginAll);
                view.setLayoutParams(lp);
            }
        });
        valueAnimator.start();
    }

}
