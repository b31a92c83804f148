/*
 * Shows a floating overlay bubble for chats in the app-wide chatBubbles list, lets the user drag
 * it, snaps it to the nearest side edge on release and opens the chat on tap. onCreate adds the
 * view at the saved position and routes touches through a gesture detector. onStartCommand then
 * refreshes the bubble from the shared list, and an empty list stops the service. windowParams is
 * shared by dragging, snapping and the animator, and each change is pushed with updateViewLayout.
 * Opening a chat clears the list and stops the service, and onDestroy removes the view.
 */
package sk.talberel.messenger.services

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Service
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.updateLayoutParams

import databinding.ChatBubbleBinding

import sk.talberel.messenger.helpers.AppPreferences
import utils.loadChatImage
import utils.putChatExtras

import sk.talberel.messenger.models.Chat

import sk.talberel.messenger.helpers.AndroidApp

import sk.talberel.messenger.activities.ChatActivity

class ChatBubbleService : Service() {

    private lateinit var windowManager: WindowManager
    /**
     * Set in onCreate and read by every drag, snap and animation step, so nothing here may run
     * before onCreate.
     */
    private lateinit var windowParams: WindowManager.LayoutParams
    /**
     * Set by onScroll and reset by onDown, so a release that ends a drag does not also open the
     * chat.
     */
    private var isDragging = false
    /**
     * Kept so a new snap or onDestroy can cancel a running animation; reset to null when it ends.
     */
    private var animator: ValueAnimator? = null
    private val bubbleStore = AndroidApp.getInstance()
    /**
     * First accessed by addView in onCreate, so that one root view is the one later updated and
     * removed.
     */
    private val binding by lazy {
        ChatBubbleBinding.inflate(LayoutInflater.from(this))
    }

    private val gestureListener = GestureHandler()

    /**
     * Scales to 0.9 on touch down and back to 1.0 on release.
     */
    private fun setBubbleScale(scale: Float) {
        binding
            .root
            .apply {
                scaleX = scale
                scaleY = scale
            }
    }

    /**
     * Cancelling first keeps two animators from writing windowParams.x at the same time; each
     * frame goes through updateWindowX.
     */
    private fun animateToEdge(targetX: Int) {
        animator?.cancel()
        ValueAnimator.ofInt(windowParams.x, targetX).also { animator = it }.apply {
            duration = 150L
            addUpdateListener { updateWindowX(it) }
            addListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        animator = null
                    }
                },
            )
            start()
        }
    }

    private fun updateWindowX(animation: ValueAnimator) {
        windowParams.x = animation.animatedValue as Int
        windowManager.updateViewLayout(binding.root, windowParams)
    }

    /**
     * Returns true only when the detector handles the event, such as a drag move; otherwise the
     * view's own click handling still sees the event.
     */
    private fun onTouchBubble(
        gestureDetector: GestureDetectorCompat,
        halfScreen: Int,
        view: View,
        event: MotionEvent,
    ): Boolean {
        val consumed = gestureDetector.onTouchEvent(event)
        if (consumed) {
            return true
        }

        // Because gravity is END, x is measured from the right edge. Screen 1080 and bubble 120
        // give a left-half snap of x = 1080 - 120 = 960, the bubble's left side on the left edge.
        // The right half snaps to x = 0. The badge moves to the side facing the screen
        // centre.
        if (event.action == MotionEvent.ACTION_UP) {
            // Snap the bubble to the nearest horizontal screen edge
            val halfBubble = binding.root.width / 2
            val toX =
                if (event.rawX < halfScreen) {
                    binding.badge.updateLayoutParams<ConstraintLayout.LayoutParams> {
                        leftToLeft = ConstraintLayout.LayoutParams.UNSET
                        rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                    }
                    // The halving drops odd pixels: a 121-pixel bubble gives halfBubble 60, so x =
                    // 1080 - 120 = 960.
                    halfScreen * 2 - halfBubble * 2
                } else {
                    binding.badge.updateLayoutParams<ConstraintLayout.LayoutParams> {
                        rightToRight = ConstraintLayout.LayoutParams.UNSET
                        leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                    }
                    0
                }

            // The target edge is saved before animating, so a later onCreate restores the snapped
            // position.
            AppPreferences.saveBubblePosition(toX, windowParams.y)
            animateToEdge(toX)
            setBubbleScale(1.0f)
            windowManager.updateViewLayout(binding.root, windowParams)
        }
        return false
    }

    /**
     * Shows only the first chat's image, with the list size on the badge; an empty list stops the
     * service and onDestroy removes the overlay.
     */
    private fun updateBubbles(list: List<Chat>) {
        if (list.isEmpty()) {
            stopSelf()
            return
        }

        val firstChat = list.first()
        binding.image.loadChatImage(firstChat.getPhotoUri(), firstChat.getConversation().getName())
        binding.badge.text = list.size.toString()
        binding
            .root
            .setOnClickListener { view ->
                openChat(firstChat, view)
            }
    }

    private fun openChat(
        chat: Chat,
        view: View,
    ) {
        if (isDragging) return

        val intent =
            Intent(applicationContext, ChatActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                putChatExtras(
                    chat.getConversation(),
                    chat.getContact().getPhoneNumber(),
                )
            }

        // Adds ChatActivity's declared parent activities beneath it so that Back from the chat
        // returns to them.
        TaskStackBuilder
            .create(this)
            .run {
                addParentStack(ChatActivity::class.java)
                addNextIntent(intent)
                startActivities()
            }
        // After this, an ACTION_UPDATE_VIEWS finds an empty list and stops the service.
        bubbleStore.chatBubbles.clear()

        stopSelf()
    }

    override fun onCreate() {
        super.onCreate()

        val layoutFlag =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                @Suppress("DEPRECATION")
                WindowManager.LayoutParams.TYPE_PHONE
            }

        // FLAG_NOT_FOCUSABLE lets key input reach the windows behind. END gravity measures x from
        // the right edge, and CENTER_VERTICAL makes y an offset from the vertical centre.
        windowParams =
            WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.CENTER_VERTICAL or Gravity.END }

        val storedPosition = AppPreferences.getBubblePosition()
        windowParams.x = storedPosition.x
        windowParams.y = storedPosition.y

        val wm =
            (
                getSystemService(Context.WINDOW_SERVICE) as
                    WindowManager
            ).apply {
                addView(binding.root, windowParams)
            }
        windowManager = wm

        // Computed once and captured by the touch listener, so snapping uses the screen width from
        // creation.
        val halfScreen =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                wm.currentWindowMetrics.bounds.width() / 2
            } else {
                @Suppress("DEPRECATION")
                wm.defaultDisplay.width / 2
            }

        val gestureDetector = GestureDetectorCompat(this, gestureListener)
        binding.root.setOnTouchListener { view, event ->
            onTouchBubble(gestureDetector, halfScreen, view, event)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        animator?.cancel()
        // Pairs with the addView in onCreate.
        windowManager.removeView(binding.root)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // A sticky restart after the process was killed brings no intent.
        when (intent?.action) {
            ACTION_NEW_MESSAGE -> {
                // This branch runs only when intent?.action matched, so intent is non-null here; a
                // missing extra reads as 0.
                val chatId = intent!!.getLongExtra(EXTRA_CHAT_ID, 0L)
                // Keeps only the bubbles for the chat named in the intent; if none match,
                // updateBubbles stops the service.
                val updatedList = mutableListOf<Chat>()
                for (item in bubbleStore.chatBubbles) {
                    if (item.getConversation().getId() == chatId) {
                        updatedList.add(item)
                    }
                }
                updateBubbles(updatedList)
            }

            ACTION_UPDATE_VIEWS -> {
                updateBubbles(bubbleStore.chatBubbles)
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private inner class GestureHandler : GestureDetector.SimpleOnGestureListener() {
        /**
         * The window position at touch down; drag offsets are applied to it rather than added up
         * frame by frame.
         */
        private var startX: Int = 0
        private var startY: Int = 0

        override fun onDown(e: MotionEvent): Boolean {
            isDragging = false
            startX = windowParams.x
            startY = windowParams.y
            setBubbleScale(0.9f)
            // Returning false lets the view also receive the down event, which its click handling
            // needs.
            return false
        }

        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float,
        ): Boolean {
            e1 ?: return false
            isDragging = true

            // Both offsets are start minus current. A finger moving 50 px left gives dx = 50 and x
            // = startX + 50, moving the bubble left because x counts from the right edge. Moving
            // 30 px down gives dy = -30 and y = startY + 30.
            val dx = (e1.rawX - e2.rawX).toInt()
            val dy = (e1.rawY - e2.rawY).toInt()

            windowParams.x = startX + dx
            windowParams.y = startY - dy

            windowManager.updateViewLayout(binding.root, windowParams)
            return true
        }
    }

    companion object {
        const val ACTION_NEW_MESSAGE = "action_new_message"
        const val ACTION_UPDATE_VIEWS = "action_update_views"
        const val EXTRA_CHAT_ID = "extra_chat_id"
    }
}
