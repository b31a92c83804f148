/*
 * Receives each statistics list from the LiveData in StatisticsActivity and hands it to the
 * adapter. It then sums the message counts into the activity's total, refreshes the menu title and
 * scrolls to the first row of the chat given at start.
 */
package sk.talberel.messenger.activities;

import adapters.StatisticsAdapter;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import model.ChatStatistics;

final class UsersListObserver extends Lambda implements Function1 {
    final StatisticsAdapter adapter;
    final StatisticsActivity activity;
    final long chatId;

    UsersListObserver(StatisticsAdapter adapter, StatisticsActivity activity, long chatId) {
        super(1);
        this.adapter = adapter;
        this.activity = activity;
        this.chatId = chatId;
    }

    public final void onUsersChanged(List<ChatStatistics> statisticsList) {
        this.adapter.setItems(statisticsList);
        // Resetting to 0 makes each new list replace the previous total rather than add to it, and
        // lifts it from -1 so the menu shows it; for example, counts 5, 3 and 2 give 10.
        StatisticsActivity.setTotalCount(this.activity, 0);
        int targetPosition = -1;
        int index = 0;

        for (Iterator iterator = statisticsList.iterator(); iterator.hasNext(); ++index) {
            ChatStatistics statistics = (ChatStatistics) iterator.next();
            StatisticsActivity.setTotalCount(this.activity, StatisticsActivity.getTotalCount(this.activity) + statistics.getMessageCount());
            // Remember the first entry of the requested chat
            if (targetPosition < 0 && this.chatId != 0L && statistics.getChatWithUsers().getChat().getId() == this.chatId) {
                targetPosition = index;
            }
        }

        StatisticsActivity.updateMenuStatic(this.activity);
        // targetPosition stays -1 when nothing matched, and scrollToPosition then does nothing.
        StatisticsActivity.scrollToPositionStatic(this.activity, targetPosition);
    }

    @Override
    public Object invoke(Object o) {
        // Returns Unit because it is called as a Kotlin Function1 through ObserverWrapper.
        onUsersChanged((List<ChatStatistics>) o);
        return Unit.INSTANCE;
    }
}
