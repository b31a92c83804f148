/*
 * Handles Firebase Cloud Messaging data pushes and token refreshes. onMessageReceived switches on
 * the "type" data field. For free_message it builds an inbox ChatMessage from the payload, stores
 * it through MessageViewModel and shows a message notification. For new_stickers and
 * friend_registered it passes the title, the message and, for friends, the phone number to
 * NotificationUtils. Absent or unknown types are ignored. onNewToken keeps the latest token under
 * "push_token".
 */
package sk.talberel.messenger.services;

import android.provider.Telephony;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import sk.talberel.messenger.activities.ChatActivity;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.helpers.NotificationUtils;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.ContactInfo;
import sk.talberel.messenger.models.MessageViewModel;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TYPE_FREE_MESSAGE       = "free_message";
    private static final String TYPE_NEW_STICKERS       = "new_stickers";
    private static final String TYPE_FRIEND_REGISTERED  = "friend_registered";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();
        String type = data.get("type");

        if (type == null) {
            return;
        }

        if (type.equals(TYPE_FREE_MESSAGE)) {

            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setId(0);
            // The id and date arrive as strings in the data map and are parsed to numbers here.
            chatMessage.setMessageId(Integer.valueOf(data.get("id")));
            chatMessage.setAddress(data.get("address"));
            chatMessage.setBody(data.get("body"));
            chatMessage.setDate(Long.valueOf(data.get("date")));
            chatMessage.setType(Telephony.Sms.MESSAGE_TYPE_INBOX);
            // The message is marked read (1) only when ChatActivity is open on this same address;
            // otherwise it is unread (0).
            chatMessage.setIsRead(ChatActivity.isActive && chatMessage.getAddress().equals(ChatActivity.address) ? 1 : 0);

            // The contact is looked up by the sender address so the notification can show who sent
            // it.
            ContactInfo contactInfo = Helper.getContactInfoByAddress(chatMessage.getAddress());
            // insert takes a list, so the single message is wrapped in a one-element ArrayList.
            new MessageViewModel(getApplication()).insert(new ArrayList<>(Collections.singletonList(chatMessage)));

            NotificationUtils.createMessageNotification(contactInfo, chatMessage);

        } else if (type.equals(TYPE_NEW_STICKERS)) {
            NotificationUtils.createNewStickersNotification(data.get("title"), data.get("message"));
        } else if (type.equals(TYPE_FRIEND_REGISTERED)) {
            NotificationUtils.createNewFriendRegisteredNotification(data.get("title"), data.get("message"), data.get("phone_number"));
        }
    }

    @Override
    public void onNewToken(String token) {
        AppPreferences.getInstance().setString("push_token", token);
    }
}
