/*
 * Lets the user choose the notification sound for one chat and saves the choice when leaving the
 * screen. onCreate loads the chat on an IO coroutine and builds the list: first a default entry
 * with a null uri, then every notification sound from RingtoneManager. The entry matching the
 * chat's stored uri is flagged, and the list is handed to the adapter on the main thread.
 * onRingtoneSelected moves the flag and records selectedUri. selectedUri is the state shared with
 * onBackPressed, where an empty string means the default sound.
 */
package sk.talberel.messenger.activities

import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.WindowManager

import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import bd.RingtoneAdapter

import fd.ChatUpdateHandler

import hd.ChatViewModel
import hd.Ringtone

import sk.talberel.messenger.models.Chat

import kotlin.coroutines.CoroutineContext
import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import sk.talberel.messenger.R

class ContactRingtoneActivity: BaseContextActivity(), CoroutineScope {

    /**
     * Parent of every coroutine started through launch here, so cancelling it in onDestroy stops
     * the ringtone loading too.
     */
    private val job = Job()
    private val viewModel: ChatViewModel by viewModels()
    /**
     * Holds the uri the user has picked, with an empty string for the default entry whose uri is
     * null.
     */
    private var selectedUri: String = ""
    private val ringtones = ArrayList<Ringtone>()
    private lateinit var ringtoneAdapter: RingtoneAdapter
    private lateinit var chat: Chat

    /**
     * The IO dispatcher makes launch run off the main thread by default, so any view work must
     * switch to Dispatchers.Main.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    fun onRingtoneSelected(ringtone: Ringtone) {
        selectedUri = ringtone.uri ?: ""
        // The old flag is cleared before the new one is set, so at most one entry stays selected.
        // The default entry has a null uri, so picking it matches only that entry.
        ringtones.firstOrNull { it.isSelected }?.isSelected = false
        ringtones.firstOrNull { it.uri == ringtone.uri }?.isSelected = true
        // The adapter gets the updated list on the main looper after 250 ms, not right away.
        Handler(Looper.getMainLooper()).postDelayed({
            ringtoneAdapter.setItems(ringtones)
        }, 250)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_ringtone)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Without the extra, the id falls back to 0.
        val chatId = intent.getLongExtra("chat_id", 0L)
        // TRANSPARENT doubles as "no colour given", which leaves the default toolbar and status
        // bar unchanged.
        val chatColor = intent.getIntExtra("chat_color", Color.TRANSPARENT)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            if(chatColor != Color.TRANSPARENT) {
                setBackgroundDrawable(ColorDrawable(chatColor))
                window.statusBarColor = chatColor
            }
        }
        ringtoneAdapter = RingtoneAdapter(this)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)!!
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = ringtoneAdapter
        recyclerView.setHasFixedSize(true)
        launch {
            chat = viewModel.getChat(chatId)
            // Starting from the stored uri means onBackPressed sees no change unless the user
            // picks a different entry.
            selectedUri = chat.ringtoneUri
            val ringtoneManager = RingtoneManager(this@ContactRingtoneActivity).apply {
                setType(RingtoneManager.TYPE_NOTIFICATION)
            }
            val cursor: Cursor = ringtoneManager.cursor
            val defaultSound = getString(R.string.default_notification_sound)
            ringtones.add(Ringtone(defaultSound, null, chat.ringtoneUri.isEmpty()))
            while(cursor.moveToNext()) {
                val title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)
                // The uri of the current cursor row is stringified so it can be compared with the
                // stored string uri.
                val uri = ringtoneManager.getRingtoneUri(cursor.position).toString()
                val isSelected = chat.ringtoneUri == uri
                ringtones.add(Ringtone(title, uri, isSelected))
            }
            val indexOfSelectedItem = ringtones.indexOfFirst { it.isSelected }
            withContext(Dispatchers.Main) {
                ringtoneAdapter.setItems(ringtones)
                // Scrolls so up to two entries show above the selected one. For example, a
                // selection at index 5 scrolls to 3. Index 1, or no selection (-1), gives a
                // negative value, which is clamped to 0.
                recyclerView.scrollToPosition(max(indexOfSelectedItem-2, 0))
            }
        }
    }

    /**
     * Cancelling the job stops pending coroutine work once the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The chat is persisted only when it has loaded and the choice differs. ChatUpdateHandler gets
     * both the new and the previous chat.
     */
    override fun onBackPressed() {
        if(::chat.isInitialized && chat.ringtoneUri != selectedUri) {
            val newChat = chat.copy().apply { ringtoneUri = selectedUri }
            viewModel.updateChat(newChat)
            ChatUpdateHandler.onChatUpdated(newChat, chat)
        }
        super.onBackPressed()
    }
}
