package gd;

/**
 * Told by a selectable list when a long press starts selection mode and when an item is tapped.
 */
public interface ItemSelectionListener {

    void onSelectionModeStarted(int position);

    void onItemClicked(int position);
}
