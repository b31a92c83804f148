/*
 * Handles incoming SMS, but only when this app is the default SMS app and only for SMS_DELIVER.
 * The parts of a multipart message are joined into one body. The message is written to the system
 * inbox through Helper.saveMessage, and the returned id is stored on a ChatMessage that is also
 * inserted through MessageViewModel. A notification is then posted under the contact's name, or
 * the raw address when no name is found.
 */
package sk.talberel.messenger.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import sk.talberel.messenger.activities.ChatActivity;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.helpers.NotificationUtils;
import sk.talberel.messenger.models.ChatMessage;
import sk.talberel.messenger.models.ContactInfo;
import sk.talberel.messenger.models.MessageViewModel;

public class SMSBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Android delivers SMS_DELIVER and inbox write access only to the default SMS app, so
        // other cases stop here.
        if (!Telephony.Sms.getDefaultSmsPackage(context).equals(context.getPackageName())) {
            return;
        }

        if (intent.getAction() == null || !intent.getAction().equals(Telephony.Sms.Intents.SMS_DELIVER_ACTION)) {
            return;
        }

        String smsBody = "";
        String address = "";

        // The stored date is the device receive time, not the timestamp carried in the PDU.
        Long receivedMillis = new Date().getTime();

        // A long SMS arrives as several PDUs, and their bodies are concatenated in order. The
        // address is overwritten on each pass, so the last part's sender is kept.
        for (SmsMessage smsMessage : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            address = smsMessage.getOriginatingAddress();
            smsBody += smsMessage.getMessageBody();
        }

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setAddress(address);
        chatMessage.setBody(smsBody);
        chatMessage.setDate(receivedMillis);
        chatMessage.setType(Telephony.Sms.MESSAGE_TYPE_INBOX);
        // Same rule as in the push path: read only if ChatActivity is showing this address.
        chatMessage.setIsRead(ChatActivity.isActive && chatMessage.getAddress().equals(ChatActivity.address) ? 1 : 0);


        // The inbox row id is kept on the local record to link it to the provider row.
        int smsId = Helper.saveMessage(chatMessage, Telephony.Sms.Inbox.CONTENT_URI);
        chatMessage.setSmsId(smsId);

        MessageViewModel messageViewModel = new MessageViewModel((AndroidApp) AndroidApp.getContext());
        messageViewModel.insert(new ArrayList<>(Collections.singletonList(chatMessage)));

        ContactInfo contactInfo = Helper.getContactInfoByAddress(address);

        // An unknown sender, for example "+123", is shown by its number.
        String name = !TextUtils.isEmpty(contactInfo.getName()) ? contactInfo.getName() : address;

        contactInfo.setAddress(chatMessage.getAddress());
        contactInfo.setName(name);

        NotificationUtils.createMessageNotification(contactInfo, chatMessage);
    }
}
