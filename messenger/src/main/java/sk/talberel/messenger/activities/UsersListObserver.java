package sk.talberel.messenger.activities;

import adapters.StatisticsAdapter;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import model.ChatStatistics;

/**
 * Receives each new statistics list, refreshes the adapter, totals the message counts and picks
 * the row to scroll to.
 */
final class UsersListObserver extends Lambda implements Function1 {
    final StatisticsAdapter adapter;
    final StatisticsActivity activity;
    final long chatId;

    UsersListObserver(StatisticsAdapter adapter, StatisticsActivity act, long chatId) {
        super(1);
        this.adapter = adapter;
        this.activity = act;
        this.chatId = chatId;
    }

    public final void onUsersChanged(List<ChatStatistics> users) {
        this.adapter.setItems(users);
        // The total restarts at zero on each list, so the sum covers only the current list; an
        // empty list gives 0 and a title of zero.
        StatisticsActivity.setTotalCount(this.activity, 0);
        int i = -1;
        int indexCounter = 0;

        for (Iterator iterator = users.iterator(); iterator.hasNext(); ++indexCounter) {
            Object item = iterator.next();

            ChatStatistics user = (ChatStatistics) item;
            StatisticsActivity.setTotalCount(this.activity, StatisticsActivity.getTotalCount(this.activity) + user.getMessageCount());
            // Remember the first entry of the requested chat
            if (i < 0 && this.chatId != 0L && user.getChatWithUsers().getChat().getId() == this.chatId) {
                // Only the first matching row is kept, so a chat listed several times scrolls to
                // its topmost entry.
                i = indexCounter;
            }
        }

        StatisticsActivity.updateMenuStatic(this.activity);
        // i stays -1 when nothing matched, and scrollToPosition then does nothing.
        StatisticsActivity.scrollToPositionStatic(this.activity, i);
    }

    @Override
    public Object invoke(Object o) {
        onUsersChanged((List<ChatStatistics>) o);
        return Unit.INSTANCE;
    }
}
