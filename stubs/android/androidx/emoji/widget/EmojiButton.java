/*
 * Stand-in for androidx.emoji's EmojiButton, which no registry here serves: see README, "Stand-ins".
 * A plain Button: the platform's own fonts draw the emoji it is given.
 */
package androidx.emoji.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class EmojiButton extends Button {
    public EmojiButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
