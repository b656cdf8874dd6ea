/*
 * Slides views in or out past one edge while fading them, and builds scale, fade and rotate
 * animators. Slide-ins set an offset start position, make the view visible, then animate it back
 * to rest. Slide-outs animate the view away, and a listener sets it GONE when the animation ends.
 * Each slide checks the view's current visibility first, so repeated calls do not restart a slide
 * in progress. pulse and wobble only build an Animator, which the caller must start.
 */
package twitch.angelandroidapps.sushuoweb.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

public final class ViewAnimations {
    /**
     * The only instance, since the constructor is private.
     */
    public static final ViewAnimations INSTANCE = new ViewAnimations();

    private ViewAnimations() {
    }

    public final void slideInFromBottom(View view) {
        slideInFromBottom(view, 200L);
    }

    public final void slideInFromBottom(View view, long duration) {
        // Only views that are INVISIBLE or GONE are slid in, so calling this on a visible view
        // does nothing.
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            // The view starts one full height below its resting place. For example, a 120 px tall
            // view starts at translationY 120 and moves to 0 over 200 ms. A view that has never
            // been laid out has height 0, so it only fades in.
            view.setTranslationY(view.getHeight());
            view.setVisibility(View.VISIBLE);
            // setListener(null) clears any HideOnEnd listener left by an earlier slide-out on the
            // same view's animator. Without it, that listener would set the view GONE again when
            // this slide-in finishes.
            view.animate().setDuration(duration).alpha(1f).translationY(0f).setListener(null);
        }
    }

    public final void slideInFromRight(View view) {
        slideInFromRight(view, 200L);
    }

    public final void slideInFromRight(View view, long duration) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            // A start offset of the full width places the view just past its right edge before it
            // slides back to 0.
            view.setTranslationX(view.getWidth());
            view.setVisibility(View.VISIBLE);
            view.animate().setDuration(duration).alpha(1f).translationX(0f).setListener(null);
        }
    }

    public final void slideInFromTop(View view) {
        slideInFromTop(view, 200L);
    }

    public final void slideInFromTop(View view, long duration) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            // A negative height starts the view above its resting place, so it slides down into
            // view.
            view.setTranslationY(-(float) view.getHeight());
            view.setVisibility(View.VISIBLE);
            view.animate().setDuration(duration).alpha(1f).translationY(0f).setListener(null);
        }
    }

    public final void slideOutToBottom(View view) {
        slideOutToBottom(view, 200L);
    }

    public final void slideOutToBottom(View view, long duration) {
        // Only visible views slide out. The view keeps its final alpha and translation, and the
        // matching slide-in resets both before showing it.
        if (view.getVisibility() == View.VISIBLE) {
            // The listener sets the view GONE once it has moved a full height down and faded to 0.
            view.animate().setDuration(duration).alpha(0f).translationY(view.getHeight()).setListener(new HideOnEndDown(view));
        }
    }

    public final void slideOutToRight(View view) {
        slideOutToRight(view, 200L);
    }

    public final void slideOutToRight(View view, long duration) {
        if (view.getVisibility() == View.VISIBLE) {
            // The view moves a full width to the right, and HideOnEndRight sets it GONE at the
            // end.
            view.animate().setDuration(duration).alpha(0f).translationX(view.getWidth()).setListener(new HideOnEndRight(view));
        }
    }

    public final void slideOutToTop(View view) {
        slideOutToTop(view, 200L);
    }

    public final void slideOutToTop(View view, long duration) {
        if (view.getVisibility() == View.VISIBLE) {
            // The view moves a full height upward, and HideOnEndUp sets it GONE at the end.
            view.animate().setDuration(duration).alpha(0f).translationY(-(float) view.getHeight()).setListener(new HideOnEndUp(view));
        }
    }

    public final Animator pulse(View view) {
        return pulse(view, 300L, 1);
    }

    public final Animator pulse(View view, long duration) {
        return pulse(view, duration, 1);
    }

    public final Animator pulse(View view, long duration, int repeatCount)
    {
        // The view grows to 1.4 times its size and fades slightly to 0.8 alpha. With the defaults
        // it grows over 300 ms and shrinks back over another 300 ms.
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 1.4f);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 1.4f);
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f, 0.8f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, pvhScaleX, pvhScaleY, alpha);
        animator.setDuration(duration);
        // repeatCount is the number of extra runs, and in REVERSE mode each run flips direction.
        // An odd count such as 1 ends back at scale 1.0. An even count such as 2 ends enlarged at
        // 1.4.
        animator.setRepeatCount(repeatCount);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        return animator;
    }

    public final Animator wobble(View view) {
        return wobble(view, 45f, 500L);
    }

    public final Animator wobble(View view, float degrees) {
        return wobble(view, degrees, 500L);
    }

    public final Animator wobble(View view, float degrees, long duration)
    {
        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 1.2f);
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 1.2f);
        // The view rotates from 0 to -degrees. Positive rotation on Android is clockwise, so the
        // default of 45 turns the view 45° counterclockwise while it scales to 1.2.
        PropertyValuesHolder pvhRotate = PropertyValuesHolder.ofFloat(View.ROTATION, 0.0f, -degrees);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, pvhRotate, pvhScaleX, pvhScaleY);
        animator.setDuration(duration);
        // The repeat count is fixed at 1 and reversed, so the view always ends at rotation 0 and
        // scale 1.0. With the defaults this takes 1000 ms in total.
        animator.setRepeatCount(1);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        return animator;
    }
}
