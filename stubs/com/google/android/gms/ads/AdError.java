package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's AdError (not served): the error of an ad that failed
 * to show; the stand-in's ads never fail.
 */
public class AdError {
}
