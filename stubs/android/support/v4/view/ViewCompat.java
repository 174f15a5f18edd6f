package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for the support library's ViewCompat, as the sliding panel
 * (com.sothree.slidinguppanel 3.4.0) calls it: each call hands on to {@link View}.
 */
public final class ViewCompat {

    private ViewCompat() {
    }

    public static boolean canScrollHorizontally(View view, int direction) {
        return view.canScrollHorizontally(direction);
    }

    public static boolean canScrollVertically(View view, int direction) {
        return view.canScrollVertically(direction);
    }

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }

    public static void setTranslationY(View view, float translationY) {
        view.setTranslationY(translationY);
    }
}
