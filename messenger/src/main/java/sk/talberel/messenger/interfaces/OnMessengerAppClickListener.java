package sk.talberel.messenger.interfaces;

import sk.talberel.messenger.models.App;

/**
 * Told when a messenger app row is tapped.
 */
public interface OnMessengerAppClickListener {
    void onClick(App app);
}
