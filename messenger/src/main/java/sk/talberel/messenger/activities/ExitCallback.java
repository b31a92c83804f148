/*
 * Closes an UnlockModeActivity with RESULT_CANCELED once the unlock manager reports a result for
 * its requested unlock.
 */
package sk.talberel.messenger.activities;

import android.app.Activity;

import ed.UnlockCallback;

class ExitCallback extends UnlockCallback {

    final UnlockModeActivity activity;

    ExitCallback(UnlockModeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult() {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
