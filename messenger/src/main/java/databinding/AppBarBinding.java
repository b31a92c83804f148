package databinding;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

/**
 * The views of layout app_bar, included in a screen's layout.
 */
public final class AppBarBinding {

    public final Toolbar toolbar;

    private AppBarBinding(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    public static AppBarBinding bind(View root) {
        return new AppBarBinding((Toolbar) root);
    }
}
