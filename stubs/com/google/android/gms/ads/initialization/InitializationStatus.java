package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the Google Mobile Ads SDK's InitializationStatus (not served): carries nothing.
 */
public class InitializationStatus {
}
