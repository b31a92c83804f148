/*
 * Saves, lists and removes wrong-PIN records in one JSON array of the preferences, where each
 * entry holds the pin, the time and the picture's path. Every read-modify-write of the array holds
 * the lock on the KEY constant, so that save, delete and getAll do not overwrite each other's
 * changes. An attempt is identified by its time in milliseconds, which is what delete matches on.
 * The picture is attached with setFile before save, because save records the path as it is at that
 * moment.
 */
package hd;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sk.talberel.messenger.helpers.AppPreferences;

/**
 * A wrong PIN entered on the app lock, with the time and the camera's picture of who typed it.
 * The attempts are kept as a JSON array in the preferences, oldest first; their pictures are
 * files in getDirectory.
 */
public class IntruderAttempt {

    private static final String KEY = "intruder_attempts";

    private final String pin;
    private final long time;
    private File file;

    public IntruderAttempt(String pin) {
        // A new attempt takes the current time and has no picture yet.
        this(pin, System.currentTimeMillis(), null);
    }

    private IntruderAttempt(String pin, long time, File file) {
        this.pin = pin;
        this.time = time;
        this.file = file;
    }

    public static File getDirectory(Context context) {
        return new File(context.getFilesDir(), "intruders");
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * The time is formatted in the default locale, with a medium date and a short time.
     */
    public String getTitle() {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time));
    }

    public void save() {
        synchronized (KEY) {
            try {
                JSONArray attempts = AppPreferences.getInstance().getJSONArray(KEY);
                // A missing picture is stored as an empty path, which getAll turns back into null.
                attempts.put(new JSONObject().put("pin", pin).put("time", time).put("file", file == null ? "" : file.getPath()));
                AppPreferences.getInstance().setJSONArray(KEY, attempts);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the attempt and its picture.
     */
    public void delete() {
        synchronized (KEY) {
            try {
                JSONArray attempts = AppPreferences.getInstance().getJSONArray(KEY);
                JSONArray kept = new JSONArray();

                for (int i = 0; i < attempts.length(); i++) {
                    // Every entry with the same millisecond time is dropped, duplicates included.
                    if (attempts.getJSONObject(i).getLong("time") != time) {
                        kept.put(attempts.get(i));
                    }
                }

                AppPreferences.getInstance().setJSONArray(KEY, kept);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The picture file is deleted after the lock is released, since only the array needs the
        // lock.
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Every saved attempt, newest first.
     */
    public static List<IntruderAttempt> getAll() {
        List<IntruderAttempt> all = new ArrayList<>();

        synchronized (KEY) {
            try {
                JSONArray attempts = AppPreferences.getInstance().getJSONArray(KEY);

                // save appends at the end, so reading backwards gives newest first.
                for (int i = attempts.length() - 1; i >= 0; i--) {
                    JSONObject attempt = attempts.getJSONObject(i);
                    String path = attempt.getString("file");
                    all.add(new IntruderAttempt(attempt.getString("pin"), attempt.getLong("time"), path.isEmpty() ? null : new File(path)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return all;
    }
}
