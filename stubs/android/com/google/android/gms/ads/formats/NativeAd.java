/*
 * Stand-in for Google Mobile Ads (old API), which no registry here serves: see README, "Stand-ins".
 * No native ad is ever loaded, so no instance of it is ever made.
 */
package com.google.android.gms.ads.formats;

public abstract class NativeAd {
}
