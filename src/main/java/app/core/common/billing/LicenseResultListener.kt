package app.core.common.billing

import android.app.AlertDialog
import android.util.Log
import com.cytatro.pro.R
import com.cytatro.ux.MainActivity
import com.google.android.vending.licensing.LicenseCheckerCallback
import java.lang.ref.WeakReference

/**
 * Hears the licence check that MainActivity starts. Allowed: nothing to do. Refused: a dialog that
 * cannot be dismissed otherwise offers the store listing or quitting; either way the screen
 * finishes (MainActivity.TaskCallback.StoreRedirectListener). An application error is the app's
 * own set-up fault, not the user's: it is logged and the screen stays.
 */
class LicenseResultListener(activity: MainActivity) : LicenseCheckerCallback {
    private val activityRef = WeakReference(activity)

    override fun allow(reason: Int) {
        Log.i(TAG, "allow($reason)")
    }

    override fun dontAllow(reason: Int) {
        val activity = activityRef.get() ?: return
        activity.runOnUiThread {
            if (activity.isFinishing) return@runOnUiThread
            AlertDialog.Builder(activity)
                    .setTitle(R.string.license_unlicensed_title)
                    .setMessage(R.string.license_unlicensed_message)
                    .setPositiveButton(R.string.license_buy, MainActivity.TaskCallback.StoreRedirectListener(false, activity))
                    .setNegativeButton(R.string.license_quit, MainActivity.TaskCallback.StoreRedirectListener(true, activity))
                    .setCancelable(false)
                    .show()
        }
    }

    override fun applicationError(errorCode: Int) {
        Log.e(TAG, "applicationError($errorCode)")
    }

    companion object {
        private val TAG = LicenseResultListener::class.java.simpleName
    }
}
