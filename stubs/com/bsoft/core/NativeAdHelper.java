package com.bsoft.core;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the maker's native ad helper (com.bsoft.core, not served): loading puts the
 * placeholder ad box into the container; the box is built in code, so the layout is not used.
 */
public class NativeAdHelper {

    private final Context context;
    private final FrameLayout adContainer;

    private NativeAdHelper(Context context, FrameLayout adContainer) {
        this.context = context;
        this.adContainer = adContainer;
    }

    public void load() {
        adContainer.removeAllViews();
        adContainer.addView(AdBox.create(context));
    }

    public static class Builder {

        private final Context context;
        private FrameLayout adContainer;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAdContainer(FrameLayout adContainer) {
            this.adContainer = adContainer;
            return this;
        }

        public Builder setLayoutRes(int layoutRes) {
            return this;
        }

        public Builder setAdUnitId(String adUnitId) {
            return this;
        }

        public NativeAdHelper build() {
            return new NativeAdHelper(context, adContainer);
        }
    }
}
