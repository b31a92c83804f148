/*
 * Reads MMS messages from the platform MMS content provider and turns them into ChatMessage
 * objects. getChatMessageFromMmsCursor walks every part row of one message. It takes plain text as
 * the body and lists image parts as Attachments that hold only a part id, whose pixels are fetched
 * later through getMmsImage. The address is looked up with getAddressNumber, first with a msg_id
 * filter and then with the type filter alone. Read errors are caught, so callers get empty
 * strings, null bitmaps or a null address rather than exceptions.
 */
package sk.talberel.messenger.helpers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Arrays;

import sk.talberel.messenger.models.Attachment;
import sk.talberel.messenger.models.ChatMessage;

public class SmsMmsUtils {
    public static final String MMS_PART_URI = "content://mms/part";
    /**
     * Content types treated as images; a part whose type is neither in this list nor text/plain is
     * skipped.
     */
    public static final String[] IMAGE_TYPES = new String[] {
            "image/jpeg",
            "image/jpg",
            "image/png",
            "image/bmp",
            "image/gif"
    };

    public static ChatMessage getChatMessageFromMmsCursor(ContentResolver resolver, int mmsId) {
        ChatMessage msg = new ChatMessage();
        msg.setMmsId(mmsId);

        // Part rows link to their message through the mid column, so this selection returns every
        // part of one MMS.
        String mmsSelection = "mid=" + mmsId;
        Uri uri = Uri.parse(MMS_PART_URI);
        Cursor cursor =resolver.query(uri, null, mmsSelection, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String partId = cursor.getString(cursor.getColumnIndex("_id"));
                String type = cursor.getString(cursor.getColumnIndex("ct"));

                if (type.equals("text/plain")) {
                    String data = cursor.getString(cursor.getColumnIndex("_data"));
                    // Text stored in a separate file (non-null _data) is streamed through
                    // getMmsText; otherwise the text sits inline in the text column. With several
                    // text parts, the last one read becomes the body.
                    String body = data == null ? cursor.getString(cursor.getColumnIndex("text")) : getMmsText(resolver, partId);
                    msg.setBody(body);
                } else if (Arrays.asList(IMAGE_TYPES).contains(type)) {
                    final Attachment attachment = new Attachment();
                    attachment.setMmsPartId(partId);
                    msg.addAttachment(attachment);
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        // from phone number
        String address = null;

        try {
            // Any exception during either lookup leaves address null, and the message is returned
            // without one.
            address = SmsMmsUtils.getAddressNumber(resolver, mmsId, false);

            if (address == null) {
                address = SmsMmsUtils.getAddressNumber(resolver, mmsId, true);
            }
        } catch (Exception e) {}

        msg.setAddress(address);

        return msg;
    }

    // get mms body
    public static String getMmsText(ContentResolver resolver, String id){
        Uri partURI = Uri.parse(MMS_PART_URI + "/" + id);
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        try{
            is = resolver.openInputStream(partURI);
            if (is != null) {
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader reader = new BufferedReader(isr);
                // Lines are appended without separators, so a body of "a\nb" comes back as "ab";
                // an IOException returns whatever was read before it.
                String temp = reader.readLine();
                while (temp != null) {
                    sb.append(temp);
                    temp = reader.readLine();
                }
            }
        } catch(IOException e){}
        finally{
            if (is != null) {
                try{
                    is.close();
                } catch(IOException e){}
            }
        }
        return sb.toString();
    }

    // get mms image
    public static Bitmap getMmsImage(ContentResolver resolver, String _id){
        Uri partURI = Uri.parse(MMS_PART_URI + "/" + _id);
        InputStream is = null;
        Bitmap bitmap = null;
        try{
            is = resolver.openInputStream(partURI);
            // decodeStream yields null for data it cannot decode, and a failure to open the part
            // is caught and also leaves the result null.
            bitmap = BitmapFactory.decodeStream(is);
        } catch(IOException e){}  finally{
            if (is != null) {
                try{
                    is.close();
                } catch(IOException e){}
            }
        }
        return bitmap;

    }

    public static String getAddressNumber(ContentResolver resolver, int id, boolean using_table_name) {
        String selectionAdd = null;
        String number = null;

        if (using_table_name) {
            String [] columnNames = { "address", "contact_id", "charset", "type" };

            Uri.Builder builder = Uri.parse("content://mms").buildUpon();
            builder.appendPath(String.valueOf(id)).appendPath("addr");

            Cursor cursor = resolver.query(builder.build(),
                    columnNames,
                    "type=137",
                    null,
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                // Takes the first matching row's address even when it is null, unlike the other
                // branch.
                number = cursor.getString(0);
            }

            if (cursor != null) {
                cursor.close();
            }
        } else {
            // ids are passed as strings so MessageFormat does not add digit grouping
            selectionAdd = MessageFormat.format("type={0} AND msg_id={1}", 137, String.valueOf(id));

            Uri uriAddress = Uri.parse(MessageFormat.format("content://mms/{0}/addr", String.valueOf(id)));

            Cursor cursor = resolver.query(uriAddress, new String[] {"address" }, selectionAdd, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                // Scans the rows and keeps the first non-null address, so null entries are
                // skipped.
                do {
                    String _number = cursor.getString(cursor.getColumnIndex("address"));

                    if (_number != null) {
                        number = _number;
                        break;
                    }
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return  number;
    }
}
