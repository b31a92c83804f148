/*
 * Describes one message attachment backed either by a file in the app's external Documents folder,
 * named by fileName, or by an MMS part id. getFile, getBitmap and getType compute their results
 * lazily and cache them in fields, so the first successful call decides what later calls see.
 * toJSONArray serializes file names with Base64-encoded bytes, and getDownloadUrl joins filePath
 * and fileName.
 */
package sk.talberel.messenger.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.helpers.SmsMmsUtils;

public class Attachment {
    public static final int MAX_IMAGE_SIZE = 960;
    /**
     * Longest side, in pixels, that getScaledBitmap allows for thumbnails.
     */
    public static final int THUMB_SIZE = 480;
    public static final int JPEG_QUALITY = 75;

    public static final int TYPE_UNDEFINED = -1;
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VCARD = 1;

    private int messageId;
    private String fileName;
    private String filePath;
    private byte[] bytes;
    private File file;
    private Bitmap bitmap;
    private int type = TYPE_UNDEFINED;
    private String mmsPartId;


    public Attachment() {}

    public Attachment(int messageId, @NonNull String fileName) {
        this.messageId = messageId;
        this.fileName = fileName;
    }

    public Attachment(int messageId, @NonNull String fileName, @NonNull String filePath) {
        this.messageId = messageId;
        this.fileName = fileName;
        this.filePath = filePath;
    }

    public static JSONArray toJSONArray(@NonNull ArrayList<Attachment> attachments) throws JSONException {
        final JSONArray jsonAttachments = new JSONArray();

        for (Attachment attachment : attachments) {
            JSONObject jsonAttachment = new JSONObject();
            jsonAttachment.put("file_name", attachment.getFileName());
            // NO_WRAP keeps the Base64 text on one line inside the JSON string.
            jsonAttachment.put("bytes", Base64.encodeToString(attachment.getBytes(), Base64.NO_WRAP));
            jsonAttachments.put(jsonAttachment);
        }

        return jsonAttachments;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public File getFile(Context context) {
        // Stays null while fileName is empty, which makes getBitmap and getType fall back to the
        // MMS part id.
        if (file == null && !TextUtils.isEmpty(fileName)) {
            file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), fileName);
        }

        return file;
    }

    public Bitmap getBitmap(Context context, boolean thumbnail) {
        // A cached bitmap is returned as is, so the thumbnail flag of the call that loaded it
        // decides whether later calls get the scaled or full image; MMS images are never scaled.
        if (bitmap == null) {
            if (getFile(context) == null) {
                if (mmsPartId != null) {
                    bitmap = SmsMmsUtils.getMmsImage(context.getContentResolver(), mmsPartId);
                }
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = BitmapFactory.decodeFile(file.getPath(), options);

                if (bitmap != null && thumbnail) {
                    bitmap = getScaledBitmap();
                }
            }
        }

        return bitmap;
    }

    private Bitmap getScaledBitmap() {
        int maxPicSize = Math.max(bitmap.getWidth(), bitmap.getHeight());

        if (maxPicSize > THUMB_SIZE) {
            // A 1920x1080 image gives ratio 1920/480 = 4 and scales to 480x270; images whose
            // longest side is within 480 are kept unchanged.
            double ratio = (double) maxPicSize / THUMB_SIZE;
            int w = (int) (bitmap.getWidth() / ratio);
            int h = (int) (bitmap.getHeight() / ratio);
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
        }

        return bitmap;
    }

    public int getType(Context context) {
        if (type == TYPE_UNDEFINED) {
            if (getFile(context) == null) {
                // getChatMessageFromMmsCursor sets part ids only for image parts, so a part id
                // alone means an image; with neither file nor part id the type stays undefined and
                // is recomputed on the next call.
                if (mmsPartId != null) {
                    type = TYPE_IMAGE;
                }
            } else {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // Reads only the image header, so no pixels are allocated; outWidth and outHeight
                // stay -1 when the file is not a decodable image.
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(getFile(context).getAbsolutePath(), bmOptions);
                // Any file that fails to decode, including one that does not exist, is classified
                // as a vCard.
                type = bmOptions.outWidth == -1 || bmOptions.outHeight == -1 ? TYPE_VCARD : TYPE_IMAGE;
            }
        }

        return type;
    }


    public String getMmsPartId() {
        return mmsPartId;
    }

    public void setMmsPartId(String mmsPartId) {
        this.mmsPartId = mmsPartId;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getDownloadUrl() {
        // No separator is inserted, so filePath must already end with one for a valid URL.
        return filePath + fileName;
    }
}
