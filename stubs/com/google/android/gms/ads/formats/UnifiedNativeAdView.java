package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Mobile Ads SDK's UnifiedNativeAdView (not served): a plain FrameLayout
 * that remembers its asset views; the placeholder ad needs no tracking.
 */
public class UnifiedNativeAdView extends FrameLayout {

    private View headlineView;
    private View callToActionView;
    private View iconView;
    private View starRatingView;
    private View advertiserView;

    public UnifiedNativeAdView(Context context) {
        super(context);
    }

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public View getIconView() {
        return iconView;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public View getStarRatingView() {
        return starRatingView;
    }

    public void setStarRatingView(View view) {
        starRatingView = view;
    }

    public View getAdvertiserView() {
        return advertiserView;
    }

    public void setAdvertiserView(View view) {
        advertiserView = view;
    }

    /**
     * Ignores the ad in this stub, unlike the SDK, where this call registers the ad with the view
     * so its impressions and clicks are recorded.
     */
    public void setNativeAd(UnifiedNativeAd nativeAd) {
    }
}
