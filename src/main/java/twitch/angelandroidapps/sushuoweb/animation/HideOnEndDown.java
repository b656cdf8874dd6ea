/*
 * Sets the given view to GONE when the animation it listens to ends, so a view that has slid down
 * stops taking layout space.
 */
package twitch.angelandroidapps.sushuoweb.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class HideOnEndDown extends AnimatorListenerAdapter {
    final View view;
    HideOnEndDown(View view)
    {
        this.view = view;
    }
    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(View.GONE);
    }

}
