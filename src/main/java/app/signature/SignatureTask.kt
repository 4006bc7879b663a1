/*
 * Checks the app's signing certificate in the background and reports a Boolean to an optional
 * callback. The constructor hashes the certificate with SHA-256. checkStatus then uses stored
 * preferences and connectivity to decide whether to ask SignatureHelper or answer locally, and
 * onPostExecute maps the numeric status to the callback. Context and callback are held weakly, so
 * a task that outlives them may report nothing.
 */
package app.signature

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.AsyncTask
import app.date.HashUtils
import app.date.Prefs
import app.date.SignatureHelper
import java.lang.ref.WeakReference

class SignatureTask(context: Context, callback: SignatureTask.SignatureCallback?) : AsyncTask<String, Void, Int>() {
    private val prefs: Prefs.Settings2
    private val contextRef: WeakReference<Context>
    private val callbackRef: WeakReference<SignatureCallback>?

    var signature: String? = null
    interface SignatureCallback {
        fun onResult(signatureStatus : Boolean)
    }

    init {
        prefs = Prefs.Settings2(context)
        contextRef = WeakReference(context)
        callbackRef = if (callback != null) WeakReference(callback) else null
        try {
            // Only the first certificate is hashed, and a failed package lookup leaves signature
            // null.
            val signatures = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
            val s = HashUtils.sha256Hex(signatures[0].toCharsString())
            signature = s
        } catch (e: PackageManager.NameNotFoundException) {
        }

    }

    // 0 means verified, 2 means offline; other codes come from SignatureHelper.checkSignature
    fun checkStatus(sig: String, timestamp: String): Int {
        val context : Context? = contextRef.get()
        val signature = this.signature
        // Status starts at 2, so a collected context or a missing signature yields 2.
        var status = 2
        if (context != null && signature != null) {

            var offline = false

            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val networkInfo = cm.activeNetworkInfo

            val connected = networkInfo != null && networkInfo.isConnected

            // With the "v" flag set, "vt" is the reference time. For example, being offline 10
            // days after it still returns 0, while being offline 30 days after it returns 2.
            if (prefs.prefs.getBoolean("v", false)) {

                val now = System.currentTimeMillis()

                // re-check online after 7 days
                if (now > prefs.prefs.getLong("vt", 0L) + 604800000L) {
                    if (connected) {
                        status = SignatureHelper.checkSignature(context, prefs, signature, sig, timestamp)
                    } else if (now >= prefs.prefs.getLong("vt", 0L) + 2419200000L) {
                        // offline for 28 days or more
                        offline = true
                    } else {
                        status = 0
                    }
                } else {
                    status = 0
                }

            } else {
                // Without the flag, only a live connection can produce a result other than 2.
                if (connected) {
                    status = SignatureHelper.checkSignature(context, prefs, signature, sig, timestamp)
                } else {
                    offline = true
                }
            }

            if (offline) {
                status = 2
            }

        }
        return status
    }

    override fun doInBackground(vararg params: String): Int {
        // execute must receive the sig string and the timestamp in that order, and fewer than two
        // arguments throw.
        return checkStatus(params[0], params[1])
    }

    override fun onPostExecute(result: Int) {

        val callback = if (callbackRef != null) callbackRef.get() else null
        // Only results 1 and 2 reach the callback, as false and true, and 0 or any other code
        // produces no call.
        if (callback != null && !isCancelled) {
            when (result) {
                1 -> callback.onResult(false)
                2 -> callback.onResult(true)
            }
        }
    }

    companion object {
        private val TAG = SignatureTask::class.java.simpleName
    }

}
