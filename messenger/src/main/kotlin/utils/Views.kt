package utils

import android.app.Activity
import android.content.Intent
import android.view.View
import sk.talberel.messenger.helpers.Helper

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

/** The invitation to the messenger that the user shares with a friend. */
fun shareIntent(activity: Activity): Intent = Helper.createSharingIntent(activity)
