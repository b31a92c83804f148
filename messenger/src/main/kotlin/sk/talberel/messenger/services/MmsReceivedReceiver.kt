/*
 * Imports an incoming MMS into the app's own database once the MMS library reports it received.
 * The provider row id comes from the uri. The row is read from the system MMS table on an IO
 * coroutine. Its chat is found or created by address, and the message and then its attachments are
 * inserted before a notification is shown.
 */
package sk.talberel.messenger.services

import android.content.Context
import android.net.Uri
import android.provider.Telephony
import fd.ChatUtils
import fd.MmsReader
import fd.NotificationHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sk.talberel.messenger.models.ChatMessage
import sk.talberel.messenger.room.MessengerDatabase

class MmsReceivedReceiver : com.klinker.android.send_message.MmsReceivedReceiver() {

    override fun onError(context: Context, s: String) {
    }

    override fun onMessageReceived(context: Context, uri: Uri) {
        // A uri with no last path segment ends the call with no work.
        val mmsId = uri.lastPathSegment?.toInt() ?: return
        if (mmsId < 0) return

        // The import runs on an IO coroutine that is not awaited, so this method returns before
        // the message is stored.
        CoroutineScope(Dispatchers.IO).launch {
            context.contentResolver.query(
                Telephony.Mms.CONTENT_URI,
                arrayOf(
                    Telephony.Mms._ID,
                    Telephony.Mms.THREAD_ID,
                    Telephony.Mms.DATE,
                    Telephony.Mms.MESSAGE_BOX,
                    Telephony.Mms.READ
                ),
                "${Telephony.Mms._ID} = ?",
                arrayOf(mmsId.toString()),
                null
            )?.let { cursor ->
                try {
                    val msg: ChatMessage = MmsReader.readMessage(cursor)
                    MmsReader.loadDetails(context.contentResolver, msg)

                    val address = msg.address
                    // A message with no address is neither stored nor notified.
                    if (address != null) {
                        val db = MessengerDatabase.getInstance(context)
                        val state =
                            ChatUtils.findOrCreateChat(db, address)
                        // The chat's address must be set before insert, and attachments can only
                        // be linked once the inserted row id is known.
                        msg.address = state.chat.address
                        // The message is stored as inbox whatever message box the provider row
                        // had.
                        msg.type = Telephony.Sms.MESSAGE_TYPE_INBOX
                        val messageId = db.messageDao().insert(msg).toInt()
                        for (attachment in msg.attachments) {
                            attachment.messageId = messageId
                        }
                        db.attachmentDao()
                            .insert(*msg.attachments.toTypedArray())
                        NotificationHelper.showMessageNotification(
                            msg,
                            state
                        )
                    }
                } catch (e: Exception) {
                    // a message that cannot be imported is skipped
                } finally {
                    // The cursor is closed whether the import succeeds or throws.
                    cursor.close()
                }
            }
        }
    }
}
