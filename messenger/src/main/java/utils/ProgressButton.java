package utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button that, while its work runs, shows it: dimmed and not clickable.
 */
public class ProgressButton extends AppCompatImageButton {

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showProgress() {
        setEnabled(false);
        setAlpha(0.4f);
    }

    public void hideProgress() {
        setEnabled(true);
        setAlpha(1f);
    }
}
