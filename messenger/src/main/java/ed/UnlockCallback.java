package ed;

/**
 * Told when the ad that UnlockManager.requestUnlock showed has closed.
 */
public abstract class UnlockCallback {

    public abstract void onResult();
}
