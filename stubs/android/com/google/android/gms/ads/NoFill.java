/*
 * Stand-in for Google Mobile Ads (old API), which no registry here serves: see README, "Stand-ins".
 * The ad server of the stand-in: it never has an ad. Like a request that times out, the failure
 * arrives on the main thread after a while, never inside the load call itself.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class NoFill {
    /** How long a load takes to fail, in milliseconds. */
    public static final long DELAY = 1000;

    private NoFill() {}

    public static void later(Runnable failure) {
        new Handler(Looper.getMainLooper()).postDelayed(failure, DELAY);
    }
}
