/*
 * Inflates layout activity_group_chat_info and looks up its app bar, participant count,
 * participant list and add-participants button once, keeping them in final fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import sk.talberel.messenger.R;

/**
 * The views of layout activity_group_chat_info.
 */
public final class ActivityGroupChatInfoBinding {

    private final LinearLayout rootView;

    public final AppBarBinding appBar;

    public final TextView participantCount;

    public final RecyclerView participantsList;

    public final Button addParticipants;

    private ActivityGroupChatInfoBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // The app_bar view must be the Toolbar itself, since AppBarBinding.bind casts it.
        this.appBar = AppBarBinding.bind(rootView.findViewById(R.id.app_bar));
        this.participantCount = rootView.findViewById(R.id.participant_count);
        this.participantsList = rootView.findViewById(R.id.participants_list);
        this.addParticipants = rootView.findViewById(R.id.add_participants);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityGroupChatInfoBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached: the caller adds the returned root, and the
        // cast requires a LinearLayout root.
        View root = inflater.inflate(R.layout.activity_group_chat_info, null, false);
        return new ActivityGroupChatInfoBinding((LinearLayout) root);
    }
}
