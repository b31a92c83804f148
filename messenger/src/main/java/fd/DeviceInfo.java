package fd;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.helpers.Helper;

/**
 * The device as other versions ask about it: its network and its SMS store.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /**
     * Whether a network is connected (ApiClient.isNetworkAvailable).
     */
    public static boolean hasInternetConnection() {
        return ApiClient.isNetworkAvailable();
    }

    /**
     * Marks every SMS of the address read (Helper.markAsRead).
     */
    public static void markAsRead(Context context, String address) {
        Helper.markAsRead(address);
    }

    /**
     * The id of the newest inbox SMS with this address and body, or 0 when there is none.
     */
    public static int findSmsId(Context context, String address, String body) {
        try (Cursor cursor = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{Telephony.Sms._ID}, Telephony.Sms.ADDRESS + " = ? AND " + Telephony.Sms.BODY + " = ?",
                new String[]{address, body}, Telephony.Sms.DEFAULT_SORT_ORDER)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }
}
