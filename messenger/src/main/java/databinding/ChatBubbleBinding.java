/*
 * Inflates layout chat_bubble and keeps its image and badge views, looked up once from the
 * ConstraintLayout root.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import sk.talberel.messenger.R;

/**
 * The views of layout chat_bubble.
 */
public final class ChatBubbleBinding {

    private final ConstraintLayout rootView;

    public final ImageView image;

    public final TextView badge;

    private ChatBubbleBinding(ConstraintLayout rootView) {
        this.rootView = rootView;
        this.image = rootView.findViewById(R.id.image);
        this.badge = rootView.findViewById(R.id.badge);
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ChatBubbleBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached; a root that is not a ConstraintLayout fails
        // the cast.
        View root = inflater.inflate(R.layout.chat_bubble, null, false);
        return new ChatBubbleBinding((ConstraintLayout) root);
    }
}
