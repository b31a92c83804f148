package fd;

/**
 * Told when a full-screen ad that was shown has closed.
 */
public abstract class AdCallback {

    public abstract void onDone();
}
