/*
 * Stand-in for Google Mobile Ads (new API), which no registry here serves: see README, "Stand-ins".
 */
package com.google.android.gms.ads;

public class LoadAdError {
}
