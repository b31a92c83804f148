/*
 * Handles the mark-as-read action sent from a message notification; other actions are ignored. It
 * passes the phone number to DeviceInfo, drops the chat's bubbles from the app's in-memory list,
 * marks the chat read in the database on an IO coroutine, and cancels the notification by id.
 */
package sk.talberel.messenger.services

import fd.DeviceInfo
import fd.NotificationHelper
import id.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sk.talberel.messenger.room.MessengerDatabase
import sk.talberel.messenger.helpers.AndroidApp

class NotificationBroadcastReceiver : android.content.BroadcastReceiver() {

    override fun onReceive(context: android.content.Context, intent: android.content.Intent) {
        when (intent.action) {
            "mark_as_read" -> {
                intent.getStringExtra("extra_phone_number")?.let { phone ->
                    DeviceInfo.markAsRead(context, phone)
                }

                val chatId = intent.getLongExtra("extra_chat_id", 0L)
                // An absent chat id reads as 0, so the bubble and database steps are skipped.
                if (chatId > 0) {
                    AndroidApp.getInstance().chatBubbles.removeAll { it.chat.id == chatId }

                    CoroutineScope(Dispatchers.IO).launch {
                        val db = MessengerDatabase.getInstance(context)
                        ChatRepository(db).markAsRead(chatId)
                    }
                }
                val notificationId = intent.getIntExtra("extra_notification_id", 0)

                NotificationHelper.cancelNotification(context, notificationId)
            }
        }
    }

    companion object
}
