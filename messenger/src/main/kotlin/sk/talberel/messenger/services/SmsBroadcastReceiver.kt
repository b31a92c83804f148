package sk.talberel.messenger.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import fd.ChatUtils
import fd.DeviceInfo
import fd.NotificationHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sk.talberel.messenger.helpers.Helper
import sk.talberel.messenger.models.ChatMessage
import sk.talberel.messenger.room.MessengerDatabase

class SmsBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Telephony.Sms.Intents.SMS_DELIVER_ACTION) {
            // The broadcast is kept alive until the message is saved.
            saveIncomingSms(context, intent, goAsync())
        }
    }

    companion object {
        fun saveIncomingSms(context: Context, intent: Intent, pendingResult: PendingResult? = null) {

            val sb = StringBuilder()
            var number = ""

            val smsMessages = Telephony.Sms.Intents.getMessagesFromIntent(intent)

            smsMessages.forEach {
                // Every part of a multipart SMS is expected to share one sender; the last part's
                // address wins, and a null becomes an empty string.
                number = it.originatingAddress ?: ""
                sb.append(it.messageBody)
            }
            val body = sb.toString()
            CoroutineScope(Dispatchers.IO).launch {
                // Not found in the inbox, the message is written there, as the default SMS app
                // does, and takes the new row's id.
                var messageId = DeviceInfo.findSmsId(context, number, body)
                if (messageId == 0) messageId = Helper.saveMessage(ChatMessage(0, 0, 0, number, body,
                    System.currentTimeMillis(), Telephony.Sms.MESSAGE_TYPE_INBOX, 0), Telephony.Sms.Inbox.CONTENT_URI)

                // Only a positive provider id is saved, so a message the inbox did not take is not
                // recorded.
                if (messageId <= 0)
                    return@launch

                val db = MessengerDatabase.getInstance(context)
                val state = ChatUtils.findOrCreateChat(db, number)

                // The date is the time of handling, not the send time carried by the SMS.
                // A message belongs to its chat by the chat's address.
                val msg = ChatMessage(
                    0,
                    0,
                    messageId,
                    state.chat.address,
                    sb.toString(),
                    System.currentTimeMillis(),
                    Telephony.Sms.MESSAGE_TYPE_INBOX,
                    0
                )

                db.messageDao().insert(msg)
                NotificationHelper.showMessageNotification(msg, state)
            }.invokeOnCompletion { pendingResult?.finish() }
        }
    }

}
