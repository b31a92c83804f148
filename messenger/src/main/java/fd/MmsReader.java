package fd;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.SmsMmsUtils;
import sk.talberel.messenger.models.Attachment;
import sk.talberel.messenger.models.ChatMessage;

/**
 * Reads a received MMS of the device's store into a message; helpers.SmsMmsUtils reads its parts
 * and its sender.
 */
public final class MmsReader {

    private MmsReader() {
    }

    /**
     * The MMS of the cursor's first row (columns _id, date and read of Telephony.Mms); the store
     * keeps the date in seconds.
     */
    public static ChatMessage readMessage(Cursor cursor) {
        if (!cursor.moveToFirst()) {
            throw new IllegalArgumentException("no such MMS");
        }
        ChatMessage message = new ChatMessage();
        message.setMmsId(cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Mms._ID)));
        message.setDate(cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Mms.DATE)) * 1000);
        message.setIsRead(cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Mms.READ)));
        return message;
    }

    /**
     * Adds the MMS's text, sender and images; each image is copied into the app's files
     * (Attachment.getFile), where it stays with the stored message.
     */
    public static void loadDetails(ContentResolver resolver, ChatMessage message) throws IOException {
        ChatMessage parts = SmsMmsUtils.getChatMessageFromMmsCursor(resolver, message.getMmsId());
        message.setBody(parts.getBody() == null ? "" : parts.getBody());
        message.setAddress(parts.getAddress());
        for (Attachment attachment : parts.getAttachments()) {
            attachment.setFileName("mms_" + attachment.getMmsPartId());
            try (InputStream in = resolver.openInputStream(Uri.parse(SmsMmsUtils.MMS_PART_URI + "/" + attachment.getMmsPartId()));
                 OutputStream out = new FileOutputStream(attachment.getFile(AndroidApp.getContext()))) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            message.addAttachment(attachment);
        }
    }
}
