package sk.talberel.messenger.helpers;

import android.content.Context;
import android.support.v7.app.AppCompatViewInflater;
import android.util.AttributeSet;
import android.view.View;

/**
 * The app carries two UI stacks: the support library and, for classes of other versions, AndroidX.
 * Both define AppCompat's own layouts under the same names, and the resource table holds the
 * AndroidX ones (README, "Two UI stacks"). The support library's themes name this inflater, which
 * makes the support library's twin of each AndroidX view class that those layouts name.
 */
public class SupportViewInflater extends AppCompatViewInflater {

    private static final String[][] PACKAGES = {
            {"androidx.appcompat.widget.", "android.support.v7.widget."},
            {"androidx.appcompat.view.menu.", "android.support.v7.view.menu."},
            {"androidx.appcompat.app.", "android.support.v7.app."},
            {"androidx.core.widget.", "android.support.v4.widget."},
    };

    @Override
    protected View createView(Context context, String name, AttributeSet attrs) {
        for (String[] names : PACKAGES) {
            if (name.startsWith(names[0])) {
                try {
                    return (View) Class.forName(names[1] + name.substring(names[0].length()))
                            .getConstructor(Context.class, AttributeSet.class)
                            .newInstance(context, attrs);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(name, e);
                }
            }
        }
        return null;
    }
}
