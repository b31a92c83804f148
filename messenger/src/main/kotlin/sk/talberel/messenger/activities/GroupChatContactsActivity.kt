/*
 * Lets the user choose contacts to add to a group chat, with a limit of 25. The chat ids come from
 * the launching intent. contactsViewModel supplies both the contact list and the current
 * selection. Each list emission recomputes inChatCount and refreshes the counter. The add button
 * either sends the selected phone numbers to the "add-to-group-chat" request, saving them through
 * chatViewModel on success, or opens RenameChatDialog when there is no chat id.
 */
package sk.talberel.messenger.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import adapters.ContactsAdapter
import databinding.ActivityGroupChatContactsBinding
import dialogs.RenameChatDialog
import utils.hide
import utils.shareIntent
import utils.show
import data.ChatInfoViewModel
import viewmodels.ContactsViewModel
import sk.talberel.messenger.models.Contact
import sk.talberel.messenger.R
import sk.talberel.messenger.api.MessengerApiProvider

class GroupChatContactsActivity : BaseContextActivity() {

    private val binding: ActivityGroupChatContactsBinding by lazy {
        ActivityGroupChatContactsBinding.inflate(layoutInflater)
    }

    private val contactsViewModel: ContactsViewModel by viewModels()
    private val chatViewModel: ChatInfoViewModel by viewModels()

    /**
     * Number of listed items already in the chat, recomputed on every list emission and added to
     * the selection size for the limit.
     */
    private var inChatCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)
        setSupportActionBar(binding.toolbarLayout.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val adapter = ContactsAdapter(this)

        with(binding.contactsList) {
            this.adapter = adapter
            layoutManager = LinearLayoutManager(this@GroupChatContactsActivity)
        }

        // Missing extras default to 0, so a chat id of 0 routes the add button to RenameChatDialog
        // and a server id of 0 keeps the default button image.
        val chatId = intent.getLongExtra("chat_id", 0L)
        val serverId = intent.getIntExtra("server_chat_id", 0)

        val itemsLiveData = contactsViewModel.chatContacts(chatId)

        itemsLiveData.observe(this) { items ->
            adapter.setItems(items)
            inChatCount = items.filter { it.isInChat() }.size
            updatePagerCount()
        }

        contactsViewModel.searchQuery().value = ""

        if (serverId > 0) {
            binding.addButton.setImageResource(R.drawable.ic_add)
        }

        binding.addButton.setOnClickListener {
            // An empty selection only shows a toast; nothing is sent or opened.
            if (contactsViewModel.selectedContacts().isEmpty()) {
                Toast.makeText(
                    this, getString(R.string.select_contact),
                    Toast.LENGTH_SHORT
                )
                    .show()
            } else if (chatId > 0) {
                // The indicators stay visible until the request completes; they are hidden only on
                // failure, because success finishes the activity.
                binding.addButton.showProgress()
                binding.pleaseWait.show()
                addContactsToChat(chatId, serverId)
            } else {
                RenameChatDialog().show(supportFragmentManager, null)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)

        val searchView = menu.findItem(R.id.search).actionView as SearchView

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                // Only submitted queries reach the view model; text changes while typing are
                // consumed without filtering.
                contactsViewModel.searchQuery().value = query
                return true
            }
        })
        this.searchView = searchView
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    fun onContactClicked(contact: Contact?) {
        if (contact == null) {
            return
        }

        if (contact.messengerId().isNullOrEmpty()) {
            // A contact without a messenger id is never toggled into the selection; a share
            // chooser opens instead.
            startActivity(Intent.createChooser(shareIntent(this), ""))
        } else {
            contactsViewModel.toggleContact(contact)
            updatePagerCount()
        }
    }

    fun hasRoomForMore(): Boolean {
        // Example: 20 counted items plus 4 selected gives 24 < 25, which is true; one more
        // selection makes 25 and the result becomes false.
        return contactsViewModel.selectedContacts().size + inChatCount < 25
    }

    private fun addContactsToChat(chatId: Long, serverId: Int) {
        val params = JsonObject()

        // The request body carries the server chat id under "chat_id", while the local chatId is
        // only used when saving.
        params.addProperty("chat_id", serverId)

        val contacts = contactsViewModel.selectedContacts().map { it.phoneNumber() }
        // The phone numbers are sent as a JSON-encoded string inside the property, not as a nested
        // array.
        params.addProperty("phone_numbers", Gson().toJson(contacts))

        MessengerApiProvider.request("add-to-group-chat", params)
            .addOnCompleteListener {
                if (it.isSuccessful) {
                    // The selection is read again when the request completes, not captured when it
                    // was sent.
                    chatViewModel.saveContacts(chatId, contactsViewModel.selectedContacts())
                    finish()
                } else {
                    binding.addButton.hideProgress()
                    binding.pleaseWait.hide()
                    Toast.makeText(
                        this,
                        getString(R.string.error_chat_user), Toast.LENGTH_LONG
                    )
                        .show()
                }
            }
    }

    private fun updatePagerCount() {
        with(binding.counter) {
            // Example: inChatCount 3 with 2 selected contacts formats 5 against 25, and the
            // colour turns red once hasRoomForMore() is false.
            text = getString(
                R.string.pager_count,
                inChatCount + selectedContacts.size,
                25
            )
            setTextColor(
                ContextCompat.getColor(
                    context,
                    if (hasRoomForMore()) {
                        R.color.grey
                    } else {
                        R.color.md_red_400
                    }
                )
            )
        }
    }

    /**
     * Reads the view model on every access, so it always reflects the latest toggles.
     */
    val selectedContacts: List<Contact>
        get() = contactsViewModel.selectedContacts()

    private var searchView: SearchView? = null
}
