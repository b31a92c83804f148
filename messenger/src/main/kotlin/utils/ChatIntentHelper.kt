@file:JvmName("ChatIntentHelper")

package utils

import android.content.Intent
import sk.talberel.messenger.models.Chat

/** The extras ChatActivity opens a chat by: the address it talks with. */
fun Intent.putChatExtras(chat: Chat, address: String?) {
    putExtra("address", address)
}
