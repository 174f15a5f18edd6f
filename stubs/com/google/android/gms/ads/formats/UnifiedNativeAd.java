package com.google.android.gms.ads.formats;

/**
 * Stand-in for the Google Mobile Ads SDK's UnifiedNativeAd (not served): a placeholder ad whose
 * headline is the word "Ad"; it has no icon, rating or advertiser.
 */
public class UnifiedNativeAd {

    public String getHeadline() {
        return "Ad";
    }

    public String getCallToAction() {
        return "Open";
    }

    public NativeAd.Image getIcon() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public String getAdvertiser() {
        return null;
    }
}
