package app.view.animation;

import a.f.k.t;

import android.view.View;

public final class ViewAnimationResetter {
    
    // Restores the default transform values and clears the pending animation settings
    public static void resetViewAnimation(View view) {
        t.p0(view, 1f);
        t.J0(view, 1f);
        t.I0(view, 1f);
        t.N0(view, 0f);
        t.M0(view, 0f);
        t.F0(view, 0f);
        t.H0(view, 0f);
        t.G0(view, 0f);
        // Both halves use integer division, so a measured height of 101 gives 50. A view that has
        // not been measured yet gets 0.
        t.D0(view, view.getMeasuredHeight() / 2);
        t.C0(view, view.getMeasuredWidth() / 2);
        t.c(view)
            .e(null)
            .h(0L);
    }
}
