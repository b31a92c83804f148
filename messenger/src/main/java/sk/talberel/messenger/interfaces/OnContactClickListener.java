package sk.talberel.messenger.interfaces;

/**
 * Told when a contact row is tapped; position is the adapter row.
 */
public interface OnContactClickListener {
    void onClick(int position, boolean isLeaderboard);
}
