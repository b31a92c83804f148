/*
 * Holds one message with its ids, peer address, body, timestamp, direction and read flag, and
 * turns it into JSON or a display date. A sticker travels inside the body as a key wrapped in
 * start and end markers. setStickerBody writes that marker, getStickerKey pulls the key back out
 * with REGEX, getSticker resolves the key through Sticker, and getCleanBody strips the marker for
 * display.
 */
package sk.talberel.messenger.models;

import android.text.format.DateFormat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {
    /**
     * A messageId of 0 marks the message as SMS (see isSms). All three ids stay 0 when the empty
     * constructor is used.
     */
    private int id = 0,
        messageId = 0,
        smsId = 0;
    private String address,
        body;
    private long date;
    /**
     * 1 means read; any other value counts as unread.
     */
    private int isRead;
    /**
     * Direction, compared with TYPE_SENT (0) and TYPE_RECEIVED (1).
     */
    private int type;
    private Sticker sticker;
    private String stickerKey;
    private int mmsId;
    /**
     * getAttachments hands out this same list, so anything added to the returned list changes this
     * message.
     */
    private final ArrayList<Attachment> attachments = new ArrayList<>();
    public static final int TYPE_SENT = 0;
    public static final int TYPE_RECEIVED = 1;

    /**
     * The marker parts are compile-time constants, so this qualified forward reference still gives
     * the pattern (!s:)(.*)(:e!). Its group 2 is the sticker key.
     */
    public static final String REGEX = "(" + ChatMessage.STICKER_START + ")(.*)(" + ChatMessage.STICKER_END + ")";

    public static final String STICKER_START = "!s:";
    public static final String STICKER_END = ":e!";

    public ChatMessage() {}

    /**
     * date is unboxed into a long, so passing a null date throws NullPointerException.
     */
    public ChatMessage(int id, int messageId, int smsId, String address, String body, Long date, int type, int isRead) {
        this.id = id;
        this.messageId = messageId;
        this.smsId = smsId;
        this.address = address;
        this.body = body;
        this.date = date;
        this.type = type;
        this.isRead = isRead;
    }

    /**
     * The direction is written under the key inbox. messageId, smsId, the sticker and the
     * attachments are not written.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("id", this.id);
        jsonObject.put("address", this.address);
        jsonObject.put("body", this.body);
        jsonObject.put("date", this.date);
        jsonObject.put("inbox", this.type);
        jsonObject.put("is_read", this.isRead);

        return jsonObject;
    }

    /**
     * Compares the message day with today as dd.MM.yyyy strings in the default locale. The same
     * day gives only HH:mm, e.g. 14:05. The same year gives day, short month and time. Otherwise
     * the year is added as well.
     */
    public String getFormattedDate() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(System.currentTimeMillis());
        String todayDate = DateFormat.format("dd.MM.yyyy", calendar).toString();
        String thisYear = DateFormat.format("yyyy", calendar).toString();

        calendar.setTimeInMillis(this.date);
        String itemDate = DateFormat.format("dd.MM.yyyy", calendar).toString();
        String itemYear = DateFormat.format("yyyy", calendar).toString();

        if(itemDate.equals(todayDate)) {
            return DateFormat.format("HH:mm", calendar).toString();
        } else {
            if(itemYear.equals(thisYear)) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMM HH:mm", Locale.getDefault());
                return dateFormat.format(this.date);
            } else {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMM yyyy HH:mm", Locale.getDefault());
                return dateFormat.format(this.date);
            }
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        // Whitespace is stripped first, so an address that fails to parse or is not valid is kept
        // in that stripped form.
        this.address = address.replaceAll("\\s+", "");

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        // The region taken from the default locale lets a number without a country prefix be
        // parsed. A valid number is rewritten to E.164, a plus sign followed by country code and
        // number with no spaces.
        String regionCode = Locale.getDefault().getCountry();
        try {
            Phonenumber.PhoneNumber phNumber = phoneUtil.parse(address, regionCode);
            if(phoneUtil.isValidNumber(phNumber)) {
                this.address = phoneUtil.format(phNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (NumberParseException e) {
        }
    }

    public String getBody() {
        return body;
    }
    /**
     * Removes the sticker marker, e.g. !s:cat:e!hello gives hello.
     */
    public String getCleanBody() {
        return body.replaceAll(REGEX, "");
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Prepends the marker to the current body, e.g. key cat on body hi gives !s:cat:e!hi. A later
     * setBody replaces the whole body, marker included.
     */
    public void setStickerBody(String stickerKey) {
        this.body = STICKER_START + stickerKey + STICKER_END + this.body;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isRead() {
        return isRead == 1;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIsRead() {
        return isRead;
    }

    public boolean isSms() {
        return this.messageId == 0;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getSmsId() {
        return smsId;
    }

    public void setSmsId(int smsId) {
        this.smsId = smsId;
    }

    /** An MMS read from the provider (SmsMmsUtils) keeps its id and its attachments here. */
    public void setMmsId(int mmsId) {
        this.mmsId = mmsId;
    }

    public int getMmsId() {
        return mmsId;
    }

    public void addAttachment(Attachment attachment) {
        attachments.add(attachment);
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public Sticker getSticker() {
        // Resolved once and then cached. Sticker.getStickerByKey returns a fallback for an unknown
        // key, so this is null only when the body holds no marker.
        if(sticker == null && getStickerKey() != null) {
            sticker = Sticker.getStickerByKey(stickerKey);
        }

        return sticker;
    }

    public String getStickerKey() {
        // Once a key is found it is kept, even if the body changes later. A body without a marker
        // is searched again on every call.
        if(stickerKey == null) {
            Pattern stickerPattern = Pattern.compile(REGEX);
            Matcher matcher = stickerPattern.matcher(body);
            if (matcher.find()) {
                stickerKey = matcher.group(2);
            }
        }

        return stickerKey;
    }
}
