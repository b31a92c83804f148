/*
 * Describes a sticker in one of two forms: a full entry parsed from JSON with name, image and
 * sound file names, key and position, or a light pair of key and last message. The image and sound
 * are read lazily by file name from the app's external Pictures and Notifications folders, then
 * cached. getImageUrl and getSoundUrl build server download addresses from the same names.
 * getStickerByKey looks up a key in the list stored in AppPreferences and falls back to a
 * tap-to-download placeholder.
 */
package sk.talberel.messenger.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.api.Config;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;

public class Sticker {
    private String name,
            image,
            sound,
            key,
            lastMessage;
    private int position;
    private Bitmap imageFile;
    private MediaPlayer soundFile;
    private Uri soundFileUri;

    /**
     * Used only by the fallback in getStickerByKey.
     */
    private Sticker() {}

    public Sticker(String key, String lastMessage) {
        this.key = key;
        this.lastMessage = lastMessage;
    }

    public Sticker(String name, String image, String sound, String key, int position) {
        this.name = name;
        this.image = image;
        this.sound = sound;
        this.key = key;
        this.position = position;
    }

    public Bitmap getImageFile() {
        // Decoded once and cached. A missing or unreadable file leaves null, so the next call
        // tries again. The fallback sticker has its bitmap preset and never reads a file.
        if(imageFile == null) {
            try {
                Context context = AndroidApp.getContext();
                File imageFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), image);
                FileInputStream inputStream = new FileInputStream(imageFile);
                this.imageFile = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (IOException e) {}
        }

        return this.imageFile;
    }

    /**
     * MediaPlayer.create returns null when it cannot prepare the file, so a failed load is retried
     * on each call. After a success, the same player is reused.
     */
    public MediaPlayer getSoundFile() {
        if(soundFile == null)
            soundFile = MediaPlayer.create(AndroidApp.getContext(), getSoundFileUri());

        return soundFile;
    }

    public Uri getSoundFileUri() {
        if(soundFileUri == null) {
            Context context = AndroidApp.getContext();
            File soundFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS), sound);
            // Grants read access to every user, not only the owner.
            soundFile.setReadable(true, false);

            // The URI holds the bare absolute path, with no scheme.
            soundFileUri = Uri.parse(soundFile.getAbsolutePath());
        }

        return soundFileUri;
    }

    public String getImageUrl() {
        if(this.image == null) return null;

        // For example, image cat.png gives the server URL followed by
        // uploads/stickers/images/cat.png. The server URL therefore needs a trailing slash for the
        // parts to join.
        return Config.getServerUrl() + "uploads/stickers/images/" + this.image;
    }

    public String getSoundUrl() {
        if(this.sound == null) return null;

        return Config.getServerUrl() + "uploads/stickers/sounds/" + this.sound;
    }

    public static Sticker getStickerByKey(String key) {
        try {
            // The whole stored list is parsed again on every call. Any JSONException while reading
            // or parsing it leads to the fallback instead of an exception.
            JSONArray stickers = AppPreferences.getInstance().getJSONArray("stickers");
            ArrayList<Sticker> stickerList = Sticker.parseArray(stickers);

            for (Sticker sticker : stickerList) {
                if(sticker.getKey().equals(key))
                    return sticker;
            }
        } catch (JSONException e) {}

        // The fallback has key default and a placeholder drawable picked at random, so repeated
        // lookups of an unknown key can show different images. It has no image or sound name, so
        // both URL getters return null for it.
        Sticker sticker = new Sticker();
        sticker.setKey("default");
        // picks tap_to_download_0 or tap_to_download_1
        int rnd = new Random().nextInt(2);
        int tapToDownload = AndroidApp.getContext()
            .getResources()
            .getIdentifier("tap_to_download_" + rnd, "drawable", AndroidApp.getContext().getPackageName());

        sticker.setImageFile(BitmapFactory.decodeResource(AndroidApp.getContext().getResources(), tapToDownload));

        return sticker;
    }

    public static Sticker parseLastMessage(JSONObject jsonObject) throws JSONException {
        return new Sticker(
            jsonObject.getString("key"),
            jsonObject.getString("lastMessage")
        );
    }

    /**
     * Each element needs both key and lastMessage. toJSONArray writes the same two keys, so a list
     * written there parses back here.
     */
    public static ArrayList<Sticker> parseLastMessageArray(JSONArray jsonArray) throws JSONException {
        ArrayList<Sticker> stickers = new ArrayList<>();

        for(int i = 0; i < jsonArray.length(); i++) {
            stickers.add(parseLastMessage(jsonArray.getJSONObject(i)));
        }

        return stickers;
    }

    public static JSONArray toJSONArray(ArrayList<Sticker> stickers) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for(Sticker sticker : stickers) {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("key", sticker.getKey());
            jsonObject.put("lastMessage", sticker.getLastMessage());

            jsonArray.put(jsonObject);
        }

        return jsonArray;
    }

    /**
     * Position is optional and defaults to 0; the other four keys are required.
     */
    public static Sticker parse(JSONObject jsonObject) throws JSONException {
        return new Sticker(
            jsonObject.getString("name"),
            jsonObject.getString("image"),
            jsonObject.getString("sound"),
            jsonObject.getString("key"),
            jsonObject.optInt("position", 0)
        );
    }

    public static ArrayList<Sticker> parseArray(JSONArray jsonArray) throws JSONException {
        ArrayList<Sticker> stickers = new ArrayList<>();

        for(int i = 0; i < jsonArray.length(); i++) {
            stickers.add(parse(jsonArray.getJSONObject(i)));
        }

        // Sorts by position, highest first: positions 1, 5, 3 come out as 5, 3, 1. The sort is
        // stable, so equal positions keep their input order.
        Collections.sort(stickers, new Comparator<Sticker>() {
            @Override
            public int compare (final Sticker sticker1, final Sticker sticker2) {
                return sticker2.getPosition() - sticker1.getPosition();
            }
        });

        return stickers;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImageFile(Bitmap imageFile) {
        this.imageFile = imageFile;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public int getPosition() {
        return position;
    }
}
