package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's RecyclerView, which the sliding panel's
 * ScrollableViewHelper (com.sothree.slidinguppanel 3.4.0) only tests for with instanceof and
 * then reads. The app uses androidx's RecyclerView, so no view is ever one of these; the type
 * is here so that the panel's classes link.
 */
public abstract class RecyclerView extends ViewGroup {

    protected RecyclerView(Context context) {
        super(context);
    }

    public abstract Adapter getAdapter();

    public abstract LayoutManager getLayoutManager();

    public abstract int getChildLayoutPosition(View child);

    /** The list's items, as far as the panel reads them. */
    public abstract static class Adapter {

        public abstract int getItemCount();
    }

    /** The list's layout, as far as the panel reads it. */
    public abstract static class LayoutManager {

        public abstract int getDecoratedTop(View child);

        public abstract int getDecoratedBottom(View child);

        public abstract int getDecoratedMeasuredHeight(View child);
    }
}
