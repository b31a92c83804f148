package gd;

/**
 * A tap on an item of an app list: an app, or the list's ad.
 */
public interface AppClickListener {
    void onAppClick(Object item);
}
