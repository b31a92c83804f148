/*
 * Inflates layout favorite_messages and binds the included list header, through the nested Header
 * class, along with the empty-state text.
 */
package dd;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import sk.talberel.messenger.R;

/**
 * The views of layout favorite_messages.
 */
public final class FavoriteMessagesBinding {

    /** The views of layout list_header, included as the list's header. */
    public static final class Header {
        public final TextView title;

        Header(View root) {
            // The lookup runs within the header view, so title resolves inside the included header
            // only.
            this.title = root.findViewById(R.id.title);
        }
    }

    private final LinearLayout rootView;

    public final Header header;

    public final TextView noMessages;

    private FavoriteMessagesBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // header is the id of the include, and its root view is passed to Header.
        this.header = new Header(rootView.findViewById(R.id.header));
        this.noMessages = rootView.findViewById(R.id.no_messages);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FavoriteMessagesBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.favorite_messages, null, false);
        return new FavoriteMessagesBinding((LinearLayout) root);
    }
}
