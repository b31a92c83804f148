/*
 * Shows a one-field name dialog whose OK either renames an existing chat or creates a group, both
 * through the activity-scoped ChatInfoViewModel. newInstance stores the chat's id and name in the
 * arguments; a dialog made without arguments reads id 0, which selects the create path.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import data.ChatInfoViewModel
import sk.talberel.messenger.R
import sk.talberel.messenger.activities.GroupChatContactsActivity
import sk.talberel.messenger.models.Chat

/**
 * Asks for a group's name: a new one for the chat it was made for, or, made without a chat, the
 * name of a new group of the contacts chosen on GroupChatContactsActivity.
 */
class RenameChatDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // No arguments or no id give 0; any positive id means rename, which also picks the title.
        val chatId = arguments?.getLong(CHAT_ID) ?: 0L
        val input = EditText(requireContext())
        input.setHint(R.string.group_name)
        input.setText(arguments?.getString(NAME))
        return AlertDialog.Builder(requireContext())
            .setTitle(if (chatId > 0) R.string.rename else R.string.group_name)
            .setView(input)
            .setPositiveButton(R.string.ok) { _, _ -> save(chatId, input.text.toString().trim()) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    private fun save(chatId: Long, name: String) {
        // The text is trimmed before this check, so a blank or spaces-only name only closes the
        // dialog.
        if (name.isEmpty()) return
        val activity = requireActivity()
        val viewModel = ViewModelProvider(activity)[ChatInfoViewModel::class.java]
        if (chatId > 0) {
            viewModel.rename(chatId, name)
        } else if (activity is GroupChatContactsActivity) {
            viewModel.createGroup(name, activity.selectedContacts)
            activity.finish()
        }
    }

    companion object {
        private const val CHAT_ID = "chat_id"
        private const val NAME = "name"

        fun newInstance(chat: Chat): RenameChatDialog = RenameChatDialog().apply {
            arguments = Bundle().apply {
                putLong(CHAT_ID, chat.id)
                putString(NAME, chat.name)
            }
        }
    }
}
