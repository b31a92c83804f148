package utils

import android.net.Uri
import android.widget.ImageView
import sk.talberel.messenger.R

/** Shows the chat's photo, or a plain circle where it has none; the chat's name describes it. */
fun ImageView.loadChatImage(photoUri: Uri?, name: String?) {
    contentDescription = name
    if (photoUri != null) setImageURI(photoUri) else setImageResource(R.drawable.circle_grey)
}
