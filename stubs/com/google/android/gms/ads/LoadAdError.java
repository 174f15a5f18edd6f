package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's LoadAdError (not served): the error of an ad that
 * failed to load; the stand-in's loads never fail.
 */
public class LoadAdError extends AdError {
}
