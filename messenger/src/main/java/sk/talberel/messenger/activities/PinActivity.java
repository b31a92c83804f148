/*
 * Runs a four-key PIN pad that can set a new PIN with confirmation, check the PIN before opening a
 * target screen, or check it before removing it. Each key press appends a code to a hidden
 * EditText. A TextWatcher counts keys from the length changes, fills four dots and calls
 * onPinEntered at the fourth key, which acts on pinState. When the invalid-attempt setting is on
 * in check mode, a wrong PIN creates an IntruderAttempt and triggers IntruderCamera; its image
 * callback saves a JPEG for that attempt on the camera's handler. The camera is opened in onResume
 * and closed in onPause.
 */
package sk.talberel.messenger.activities;

import android.annotation.SuppressLint;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCharacteristics;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.emoji.widget.EmojiButton;
import androidx.exifinterface.media.ExifInterface;

import fd.BitmapOrientation;
import fd.CameraCapture;
import fd.IntruderCamera;

import hd.IntruderAttempt;

import sk.talberel.messenger.R;
import sk.talberel.messenger.helpers.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PinActivity extends BaseContextActivity {

    private ConstraintLayout dotsWrap;
    private EditText pinInput;
    private TextView titleText;
    /**
     * Kept in step with the input text by the TextWatcher, within 0 to 4.
     */
    private int enteredDigits;
    /**
     * Holds the first entry from state 0, which state 1 compares against.
     */
    private String firstPin = "";
    // 0 = enter new pin, 1 = confirm new pin, 2 = enter pin, 3 = enter current pin to remove it
    private int pinState;
    private IntruderAttempt intruderAttempt;
    private CameraCapture intruderCamera;
    private Animation shakeAnimation;
    private boolean useDigitKeypad;
    private List<EmojiButton> emojiButtons = new ArrayList<>();
    private List<Integer> emojiCodePoints = new ArrayList<>();
    private AppPreferences settings;
    private String[] digitLabels;
    private Class nextActivityClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pin);
        settings = AppPreferences.getInstance();
        settings.putBoolean("app_lock_visited", true);

        // Any failure to resolve the class, including a missing extra, falls back to
        // ChatListActivity.
        String nextActivityName = getIntent().getStringExtra("next_activity_name");

        try {
            nextActivityClass = Class.forName(nextActivityName);
        } catch (Exception ignored) {
            nextActivityClass = ChatListActivity.class;
        }

        final List<ImageView> dotViews = new ArrayList<>();

        // Looks up views with the ids dot_0 to dot_3 by name.
        for (int i = 0; i < 4; i++) {
            dotViews.add((ImageView) findViewById(getResources().getIdentifier("dot_" + i, "id", getPackageName())));
        }

        int[] emojis = getResources().getIntArray(R.array.emojis);
        digitLabels = new String[10];

        // Pairs each key digit_0 to digit_9 with the same index in the emojis array, which
        // therefore needs at least ten entries.
        for (int i = 0; i < 10; i++) {
            emojiButtons.add((EmojiButton) findViewById(getResources().getIdentifier("digit_" + i, "id", getPackageName())));
            emojiCodePoints.add(emojis[i]);
            digitLabels[i] = String.valueOf(i);
        }

        updateKeypadLabels();
        dotsWrap = findViewById(R.id.dots_wrap);
        titleText = findViewById(R.id.title);
        pinInput = findViewById(R.id.pin);
        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText("") produces a change with count 0, which resets every dot.
                if (count == 0) {
                    enteredDigits = 0;

                    for (ImageView dot : dotViews) {
                        dot.setImageResource(R.drawable.circle_pin_stroke);
                    }
                } else {
                    // setText replaces the whole text, so before is the old length and count is
                    // the new one. Example: going from 6 to 12 characters fills a dot, and going
                    // from 12 to 6 clears one.
                    if (before > count) {
                        enteredDigits--;
                        dotViews.get(enteredDigits).setImageResource(R.drawable.circle_pin_stroke);
                    } else {
                        dotViews.get(enteredDigits).setImageResource(R.drawable.circle_pin);
                        enteredDigits++;
                    }

                    if (enteredDigits == 4) {
                        onPinEntered();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Defaults to 0, setting a new PIN.
        pinState = getIntent().getIntExtra("current_state", 0);
        updateStateTitle();

        // The intruder camera exists only in check mode with the invalid-attempt setting on;
        // elsewhere intruderCamera stays null.
        if (pinState == 2 && settings.getBoolean("record_invalid_attempt")) {
            intruderCamera = new IntruderCamera(this, CameraCharacteristics.LENS_FACING_FRONT, this::onImageAvailable);
        }
    }

    private void updateStateTitle() {
        switch (pinState) {
            case 0:
                titleText.setText(R.string.enter_new_pin);
                break;
            case 1:
                titleText.setText(R.string.confirm_new_pin);
                break;
            case 2:
                titleText.setText(R.string.enter_pin);
                break;
            case 3:
                titleText.setText(R.string.enter_current_pin);
                break;
        }
    }

    private void updateKeypadLabels() {
        // When the flag is true, the keys show the digits 0 to 9; when it is false, which is the
        // initial state, they show the characters built from the emoji code points.
        if (useDigitKeypad) {
            int index = 0;

            for (String digit : digitLabels) {
                emojiButtons.get(index).setText(digit);
                index++;
            }
        } else {
            int index = 0;

            for (int code : emojiCodePoints) {
                emojiButtons.get(index).setText(new String(Character.toChars(code)));
                index++;
            }
        }
    }

    private void onPinEntered() {
        String enteredPin = pinInput.getText().toString();

        switch (pinState) {
            case 0:
                // ask to confirm password
                pinState = 1;
                // Clearing the input also resets the dots through the watcher, so the confirmation
                // starts from empty.
                firstPin = enteredPin;
                pinInput.setText("");
                updateStateTitle();
                break;
            case 1:
                if (enteredPin.equals(firstPin)) { // pins are same
                    // The stored value is the concatenated key codes, so pressing the same keys in
                    // the other keypad mode produces a different string.
                    settings.putString("password", enteredPin);
                    setResult(RESULT_OK);
                    finish();
                } else { // pins are different
                    // A mismatch stays in state 1 with the same firstPin, so only the confirmation
                    // is retried.
                    shakePinInput();
                }

                break;
            case 2:
                if (enteredPin.equals(settings.getString("password"))) {
                    Intent intent = new Intent(this, nextActivityClass);

                    // Copies this screen's extras so the target activity receives the same data.
                    if (getIntent().getExtras() != null) {
                        intent.putExtras(getIntent().getExtras());
                    }

                    // Starts the target together with its parent stack.
                    TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
                    taskStackBuilder.addNextIntentWithParentStack(intent);
                    taskStackBuilder.startActivities();
                } else {
                    shakePinInput();

                    if (intruderCamera != null) {
                        // The attempt is created before capture so that saveCapturedImage, which
                        // runs later, can attach its file.
                        intruderAttempt = new IntruderAttempt(enteredPin);
                        intruderCamera.capture();
                        Toast.makeText(this, getString(R.string.intruder_captured), Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            case 3:
                if (enteredPin.equals(settings.getString("password"))) {
                    // Clears the stored PIN and reports success to the caller.
                    settings.putString("password", "");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    shakePinInput();
                }

                break;
        }
    }

    private void shakePinInput() {
        // The animation is loaded once and reused.
        if (shakeAnimation == null) {
            shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        }

        dotsWrap.startAnimation(shakeAnimation);
        // Clearing the text also resets the dots and enteredDigits through the watcher.
        pinInput.setText("");
    }

    private void saveCapturedImage(ImageReader reader) {
        // Runs on the intruder camera's handler, posted there by onImageAvailable.
        Image image = reader.acquireLatestImage();
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] data = new byte[buffer.capacity()];
        buffer.get(data);

        // The file name is the capture time in milliseconds.
        File file = new File(IntruderAttempt.getDirectory(this), System.currentTimeMillis() + ".jpg");

        // The attempt is saved with its file reference before the image bytes are written.
        intruderAttempt.setFile(file);
        intruderAttempt.save();
        writeImageFile(data, file, false);

        // Closing the image lets the reader deliver later captures.
        image.close();
    }

    private void onImageAvailable(ImageReader reader) {
        intruderCamera.getHandler().post(() -> saveCapturedImage(reader));
    }

    private void writeImageFile(byte[] bytes, File outputFile, boolean mirror) {
        File parent = outputFile.getParentFile();

        if (!parent.exists()) {
            parent.mkdirs();
        }

        FileOutputStream output = null;
        try {
            output = new FileOutputStream(outputFile);
            // The raw bytes are written first so that BitmapFactory and ExifInterface can read
            // them back from the file.
            output.write(bytes);
            output.close();

            Bitmap orientedBitmap = BitmapOrientation.fixOrientation(BitmapFactory.decodeFile(outputFile.getPath()), new ExifInterface(outputFile.getPath()), mirror);
            // A second stream overwrites the same file with the reoriented bitmap, compressed as
            // JPEG at quality 75.
            output = new FileOutputStream(outputFile);
            orientedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, output);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always cancels, so the caller treats it as a failed check.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with the open in onResume, so the camera is held only while this screen is in the
        // foreground.
        if (intruderCamera != null) {
            intruderCamera.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (intruderCamera != null) {
            intruderCamera.open();
        }
    }

    public void onClickBackSpace(View view) {
        // Pressing backspace on an empty input does nothing.
        if (TextUtils.isEmpty(pinInput.getText())) {
            return;
        }

        // every key adds six characters to the input
        String text = pinInput.getText().toString();
        pinInput.setText(text.substring(0, text.length() - 6));
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    public void onClickDigit(View view) {
        // Further keys are ignored once four have been entered.
        if (enteredDigits == 4) {
            return;
        }

        // Takes the key index from the digits in its resource name. Example: a name ending in
        // "id/digit_7" becomes 7.
        int position = Integer.valueOf(getResources().getResourceName(view.getId()).replaceAll("[^\\d]+", ""));
        // With the flag set, the code is the digit zero-padded to six characters, for example
        // "000007"; otherwise it is the code point's decimal string.
        String codepoint = useDigitKeypad ? String.format("%06d", Integer.valueOf(digitLabels[position])) : emojiCodePoints.get(position).toString();

        pinInput.setText(pinInput.getText() + codepoint);
    }

    public void onClickSwitchKeyboard(View view) {
        // Relabels the keys and swaps the button icon to match the new mode.
        useDigitKeypad = !useDigitKeypad;
        updateKeypadLabels();

        int drawable = useDigitKeypad ? R.drawable.ic_emoticon : R.drawable.ic_dialpad;
        ((ImageButton) view).setImageResource(drawable);
    }
}
