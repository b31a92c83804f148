package utils;

/**
 * Told when a full-screen ad that was shown has been dismissed.
 */
public abstract class AdCallback {

    public abstract void onAdDismissed();
}
