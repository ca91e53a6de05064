/*
 * Puts a View back into its untransformed state, so a later animation starts from the defaults
 * rather than from leftover scale, rotation, translation or fading.
 */
package app.view.animation;

import androidx.core.view.ViewCompat;

import android.view.View;

public final class ViewAnimationResetter {
    
    // Restores the default transform values and clears the pending animation settings
    public static void resetViewAnimation(View view) {
        ViewCompat.setAlpha(view, 1f);
        ViewCompat.setScaleY(view, 1f);
        ViewCompat.setScaleX(view, 1f);
        ViewCompat.setTranslationY(view, 0f);
        ViewCompat.setTranslationX(view, 0f);
        ViewCompat.setRotation(view, 0f);
        ViewCompat.setRotationY(view, 0f);
        ViewCompat.setRotationX(view, 0f);
        // The pivot goes to the centre of the measured size using integer division, so a measured
        // width of 101 gives a pivot of 50; an unmeasured view gets 0.
        ViewCompat.setPivotY(view, view.getMeasuredHeight() / 2);
        ViewCompat.setPivotX(view, view.getMeasuredWidth() / 2);
        ViewCompat.animate(view)
            .setInterpolator(null)
            .setStartDelay(0L);
    }
}
