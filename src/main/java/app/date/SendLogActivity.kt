/*
 * Collects the device log by running "logcat -d" in a background task and hands the text to an app
 * the user picks from a chooser. When started with its custom send action, it reads the send
 * action, recipients, subject, extra info, UI flag and logcat options from intent extras.
 * Otherwise it falls back to ACTION_SEND with a device-info header and "time" format, and always
 * asks for confirmation first. The flow is onCreate, then an optional confirmation dialog, then
 * startCollecting, which builds the arguments. CollectLogTask then shows progress, reads the
 * output, trims it, prepends the info, opens the chooser and finishes. onPause cancels a running
 * task and closes both dialogs.
 */
package app.date

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.cytatro.pro.R
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.regex.Pattern
import kotlin.math.max

class SendLogActivity : AppCompatActivity() {
    /**
     * Set in onCreate either from the caller's extras or by the fallback, so onPostExecute can
     * rely on it being non-null.
     */
    private var sendIntent: Intent? = null
    private var progressDialog: ProgressDialog? = null
    private var alertDialog: AlertDialog? = null
    private var collectTask: CollectLogTask? = null
    private var additionalInfo: String? = null
    private var showUi: Boolean = false
    private var filterSpecs: Array<String>? = null
    private var format: String? = null
    private var buffer: String? = null

    /**
     * Character limit for the log body. The oldest text is dropped, and additionalInfo is added
     * after trimming, so it does not count toward the limit.
     */
    private val maxLogSize = 100000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        var recipients: Array<String>? = null
        var recipientsCc: Array<String>? = null
        var recipientsBcc: Array<String>? = null
        var subject: String? = null

        sendIntent = null

        val intent = getIntent()
        if (intent != null) {
            // Only the custom action reads extras; any other action leaves sendIntent null and
            // takes the fallback path below.
            if (ACTION_SEND_LOG == intent.action) {
                val sendIntentAction = intent.getStringExtra(EXTRA_SEND_INTENT_ACTION)
                // Without a send action there is nothing to send through, so the activity finishes
                // immediately.
                if (sendIntentAction == null) {
                    Log.e(tag, "Quiting, EXTRA_SEND_INTENT_ACTION is not supplied")
                    finish()
                    return
                }

                sendIntent = Intent(sendIntentAction)
                sendIntent?.type = "text/plain"

                // Each extra is copied only when the caller supplied it.
                recipients = intent.getStringArrayExtra(Intent.EXTRA_EMAIL)
                if (recipients != null) sendIntent?.putExtra(Intent.EXTRA_EMAIL, recipients)

                recipientsCc = intent.getStringArrayExtra(Intent.EXTRA_CC)
                if (recipientsCc != null) sendIntent?.putExtra(Intent.EXTRA_CC, recipientsCc)

                recipientsBcc = intent.getStringArrayExtra(Intent.EXTRA_BCC)
                if (recipientsBcc != null) sendIntent?.putExtra(Intent.EXTRA_BCC, recipientsBcc)

                subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)
                if (subject != null) sendIntent?.putExtra(Intent.EXTRA_SUBJECT, subject)

                additionalInfo = intent.getStringExtra(EXTRA_ADDITIONAL_INFO)
                showUi = intent.getBooleanExtra(EXTRA_SHOW_UI, false)
                filterSpecs = intent.getStringArrayExtra(EXTRA_FILTER_SPECS)
                format = intent.getStringExtra(EXTRA_FORMAT)
                buffer = intent.getStringExtra(EXTRA_BUFFER)
            }
        }

        // The fallback forces the confirmation dialog whatever EXTRA_SHOW_UI said.
        if (sendIntent == null) {
            showUi = true
            sendIntent = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, "Android device log")
            sendIntent?.type = "text/plain"
            // This package's versionName, or "?" if the lookup fails.
            val version = try {
                packageManager.getPackageInfo(packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                "?"
            }
            // Built from the first line of /proc/version; "Unavailable" is used when the pattern
            // does not match or reading fails, and use closes the reader in every case.
            val kernel: String = try {
                BufferedReader(FileReader("/proc/version"), 256)
                        .use { r ->
                            val procVersion = r.readLine()
                            // An optional "PREEMPT" token is skipped so that group 4 begins after
                            // it, and group 2 takes the user plus the host up to its first dot.
                            val procVersionRegex = Pattern.compile("\\w+\\s+\\w+\\s+([^\\s]+)\\s+\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+\\([^)]+\\)\\s+([^\\s]+)\\s+(?:PREEMPT\\s+)?(.+)") /*
                          Groups:
                          1) version
                          2) dev@host
                          3) build number
                          4) timestamp
                        */
                            val matcher = procVersionRegex.matcher(procVersion)
                            if (!matcher.matches()) {
                                Log.e(tag, "Regex did not match on /proc/version: $procVersion")
                                "Unavailable"
                            } else if (matcher.groupCount() < 4) {
                                Log.e(tag, "Regex match on /proc/version only returned " + matcher.groupCount() + " groups")
                                "Unavailable"
                            } else {
                                // Produces the version on the first line, user@host and build
                                // number on the second, and the timestamp on the third.
                                StringBuilder(matcher.group(1))
                                        .append("\n").append(matcher.group(2))
                                        .append(" ").append(matcher.group(3))
                                        .append("\n").append(matcher.group(4)).toString()
                            }
                        }
            } catch (e: IOException) {
                Log.e(tag, "IO Exception when getting kernel version for Device Info screen", e)

                "Unavailable"
            }

            // Device header that onPostExecute puts in front of the log.
            this.additionalInfo = "Log Collector version: %s\nDevice model: %s\nFirmware version: %s\nKernel version: %s\nBuild number: %s\n".format(
                    version,
                    Build.MODEL,
                    Build.VERSION.RELEASE,
                    kernel,
                    Build.DISPLAY)
            // Turned into "-v time" by startCollecting.
            this.format = "time"
        }

        // With UI shown, collection waits for OK; Cancel finishes the activity instead.
        if (showUi) {
            alertDialog = AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage("This application will attempt to collect the device log.\nThe collected log will be sent using an application of your choice.\nYou also will have an opportunity to see and modify the data being sent.")
                    .setPositiveButton(android.R.string.ok, ClickListener(0, this))
                    .setNegativeButton(android.R.string.cancel, ClickListener(1, this))
                    .show()
        } else {
            startCollecting()
        }
    }

    /**
     * Options come before filter specs, as logcat expects. For example, format "time", buffer
     * "main" and specs ["*:W"] give "logcat -d -v time -b main *:W".
     */
    private fun startCollecting() {
        val extraArgs = ArrayList<String>()
        if (format != null) {
            extraArgs.add("-v")
            extraArgs.add(format!!)
        }

        if (buffer != null) {
            extraArgs.add("-b")
            extraArgs.add(buffer!!)
        }

        filterSpecs?.let {
            for (spec in it) {
                extraArgs.add(spec)
            }
        }
        // The reference is kept so cancelCollecting can stop the task.
        collectTask = CollectLogTask().execute(extraArgs) as CollectLogTask
    }

    /**
     * The field is cleared only when the dialog was showing.
     */
    private fun dismissAlertDialog() {
        alertDialog?.let {
            if (it.isShowing) {
                it.dismiss()
                alertDialog = null
            }
        }
    }

    private fun dismissProgressDialog() {
        progressDialog?.let {
            if (it.isShowing) {
                it.dismiss()
                progressDialog = null
            }
        }
    }

    /**
     * Leaving the screen abandons collection; a cancelled AsyncTask does not call onPostExecute,
     * so no chooser opens afterwards.
     */
    override fun onPause() {
        cancelCollecting()
        dismissProgressDialog()
        dismissAlertDialog()
        super.onPause()
    }

    /**
     * Only a RUNNING task is cancelled and forgotten; a pending or finished task is left as it is.
     */
    internal fun cancelCollecting() {
        collectTask?.let {
            if (it.status == AsyncTask.Status.RUNNING) {
                it.cancel(true)
                collectTask = null
            }
        }
    }

    /**
     * index selects the button action: 0 starts collecting and 1 finishes the activity.
     */
    private class ClickListener internal constructor(private val index: Int,
                                                     private val host: SendLogActivity) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            when (index) {
                0 -> host.startCollecting()
                1 -> host.finish()
                else -> throw NullPointerException()
            }
        }

    }

    private inner class CollectLogTask : AsyncTask<ArrayList<String>, Void, StringBuilder>() {

        /**
         * Runs on the main thread before doInBackground; the progress dialog can be cancelled by
         * the user.
         */
        override fun onPreExecute() {
            progressDialog = ProgressDialog(this@SendLogActivity).apply {
                isIndeterminate = true
                setMessage("Acquiring log from the system &#8230;")
                setCancelable(true)
                setOnCancelListener(CancelListener(this@SendLogActivity))
            }
            progressDialog?.show()
        }

        /**
         * "-d" makes logcat dump its current buffer and exit, so the read loop ends at end of
         * stream. An IOException is logged and whatever was read so far is returned.
         */
        override fun doInBackground(vararg params: ArrayList<String>): StringBuilder? {
            val log = StringBuilder()
            try {
                val commandLine = ArrayList<String>()
                commandLine.add("logcat")
                commandLine.add("-d")

                // params[0] is the argument list built by startCollecting.
                val extraOptions = if (params.isNotEmpty()) params[0] else null

                extraOptions?.let {
                    commandLine.addAll(it)
                }
                val process = Runtime.getRuntime().exec(commandLine.toTypedArray())
                val input = BufferedReader(InputStreamReader(process.inputStream))
                try {
                    var line = input.readLine()
                    while (line != null) {
                        log.append(line).append(lineSeparator)
                        line = input.readLine()
                    }
                } finally {
                    // The stream is closed and the process destroyed even when reading throws.
                    input.close()
                    process.destroy()
                }
            } catch (e: IOException) {
                Log.e(tag, "CollectLogTask.doInBackground failed", e)
            }

            return log
        }

        override fun onPostExecute(result: StringBuilder?) {
            if (result != null) {
                // A 130000-character log loses its first 30000 characters, keeping the newest
                // 100000; shorter logs are untouched.
                val truncate = max(result.length - maxLogSize, 0)
                if (truncate > 0) result.delete(0, truncate)
                additionalInfo?.let {
                    // The separator is inserted at index 0 first and the info then goes in front
                    // of it, giving info, separator, log.
                    result.insert(0, lineSeparator).insert(0, it)
                }
                sendIntent!!.putExtra(Intent.EXTRA_TEXT, result.toString())
                // The user chooses the target app; both dialogs are dismissed before the activity
                // finishes.
                startActivity(Intent.createChooser(sendIntent, "Select an application to send the log"))
                dismissProgressDialog()
                dismissAlertDialog()
                finish()
            } else {
                // The progress dialog is closed before the failure alert is shown.
                dismissProgressDialog()

                AlertDialog.Builder(this@SendLogActivity)
                        .setTitle(getString(R.string.app_name))
                        .setMessage("Failed to get the log from the system.")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, FinishOnClickListener(this@SendLogActivity))
                        .show()

            }
        }

    }

    /**
     * These strings are the keys a caller must use exactly in its launching intent.
     */
    companion object {
        private val ACTION_SEND_LOG = "com.xtralogic.logcollector.intent.action.SEND_LOG"
        private val EXTRA_SEND_INTENT_ACTION = "com.xtralogic.logcollector.intent.extra.SEND_INTENT_ACTION"
        private val EXTRA_ADDITIONAL_INFO = "com.xtralogic.logcollector.intent.extra.ADDITIONAL_INFO"
        private val EXTRA_SHOW_UI = "com.xtralogic.logcollector.intent.extra.SHOW_UI"
        private val EXTRA_FILTER_SPECS = "com.xtralogic.logcollector.intent.extra.FILTER_SPECS"
        private val EXTRA_FORMAT = "com.xtralogic.logcollector.intent.extra.FORMAT"
        private val EXTRA_BUFFER = "com.xtralogic.logcollector.intent.extra.BUFFER"
        /**
         * Appended after each logcat line and between the header and the log.
         */
        private val lineSeparator = System.getProperty("line.separator")

        /**
         * Tag used for every Log call in this activity.
         */
        private val tag: String
            private get() = "AndroidLogCollector"
    }
}
