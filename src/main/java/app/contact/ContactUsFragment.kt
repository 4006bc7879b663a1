/*
 * Shows a contact form, checks its three fields and posts them, with a description of the device,
 * to a remote endpoint on a background task. The fragment inflates the layout and wires the send
 * button to SendClickListener. That listener checks the fields in order and, once all are filled,
 * builds the description and starts SendTicketTask. The task disables the form before the request
 * and re-enables it afterwards, then either shows an error dialog or finishes the activity with
 * RESULT_OK. Both helper classes hold the fragment only through a WeakReference, so every callback
 * first checks that it is still there.
 */
package app.contact

import com.turbomanage.httpclient.HttpPost
import com.turbomanage.httpclient.ParameterMap
import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import app.calendar.PulseAnimation
import app.dialog.DialogHelper
import app.reminder.list.GsonFragment
import app.remote.BzzzHttpClient
import app.remote.RemoteExecutor
import app.sync.handler.BaseBundleHandler
import com.cytatro.io.HandlerException
import com.cytatro.pro.R
import java.io.File
import java.lang.ref.WeakReference

class ContactUsFragment : GsonFragment() {

    /**
     * These views are assigned in onCreateView, and reading one before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var scrollView: ScrollView
    lateinit var editTextName: EditText
    lateinit var editTextEmail: EditText
    lateinit var editTextMessage: EditText
    lateinit var buttonSend: Button
    lateinit var tos: TextView

    /**
     * One listener is created with the fragment and refers to it only weakly, so a later click
     * does nothing once the fragment has been collected.
     */
    val clickListener = SendClickListener(this)

    class SendClickListener(fragment: ContactUsFragment) : View.OnClickListener {
        private val fragmentWeakReference = WeakReference(fragment)

        override fun onClick(view: View) {
            fragmentWeakReference.get()?.apply {
                // Only the first empty field is flagged: with the name filled and both email and
                // message empty, only the email field pulses and nothing is sent.
                when {
                    editTextName.text.isEmpty() -> {
                        scrollView.smoothScrollTo(0, 0)
                        editTextName.startAnimation(PulseAnimation(0.3f))
                    }
                    editTextEmail.text.isEmpty() -> {
                        scrollView.smoothScrollTo(0, 0)
                        editTextEmail.startAnimation(PulseAnimation(0.3f))
                    }
                    editTextMessage.text.isEmpty() -> {
                        scrollView.smoothScrollTo(0, 0)
                        editTextMessage.startAnimation(PulseAnimation(0.3f))
                    }
                    else -> {
                        // Device description sent along with the ticket
                        val info = StringBuilder()
                        info.append("com.cytatro.pro")
                        info.append(".v").append(363)
                        // Rooted if built with test keys or a known su binary exists
                        val isRooted = android.os.Build.TAGS != null && android.os.Build.TAGS.contains("test-keys")
                                || arrayOf(
                                "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
                        ).any { File(it).exists() }

                        // The marker is appended straight after the version number, before the
                        // space-separated device values that follow.
                        if (isRooted) {
                            info.append("rooted")
                        }
                        // Each value gets a leading space, so the string reads as the package and
                        // version, then SDK level, brand, model, product, device and manufacturer.
                        info.apply {
                            append(" ").append(Build.VERSION.SDK_INT)
                            append(" ").append(Build.BRAND)
                            append(" ").append(Build.MODEL)
                            append(" ").append(Build.PRODUCT)
                            append(" ").append(Build.DEVICE)
                            append(" ").append(Build.MANUFACTURER)
                        }

                        val message = editTextMessage.text.toString()

                        // The order of these arguments matters, because doInBackground reads them
                        // by position as name, email, info and message.
                        SendTicketTask(this).execute(
                                editTextName.text.toString(),
                                editTextEmail.text.toString(),
                                info.toString(),
                                message
                        )
                    }
                }

            }
        }
    }

    /**
     * Each findViewById result is forced with !!, so a layout missing any of these ids fails here
     * with a NullPointerException.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_contact_us, container, false)
        scrollView = view.findViewById<ScrollView>(R.id.scrollView)!!
        editTextName = view.findViewById<EditText>(R.id.edit1)!!
        editTextEmail = view.findViewById<EditText>(R.id.edit2)!!
        editTextMessage = view.findViewById<EditText>(R.id.edit3)!!
        buttonSend = view.findViewById<Button>(R.id.btn1)!!
        buttonSend.setOnClickListener(clickListener)
        tos = view.findViewById<TextView>(R.id.text1)!!
        // The two anchor strings are substituted into the localized text before the HTML is
        // parsed, so each link wraps its translated label.
        tos.text = Html.fromHtml(getString(R.string.prefs_by_continue_you_accept_tos,
                "<a href=\"https://site.example/terms-of-service.html\">" + getString(R.string.prefs_tos) + "</a>",
                "<a href=\"https://site.example/privacy-policy.html\">" + getString(R.string.prefs_privacy) + "</a>"))
        // Without LinkMovementMethod the anchors would render but taps would not open them.
        tos.movementMethod = LinkMovementMethod.getInstance()
        return view
    }

    class SendTicketTask(fragment: ContactUsFragment) : AsyncTask<String, Void, Bundle>() {
        private val fragmentWeakReference = WeakReference(fragment)
        /**
         * Runs off the main thread. When the fragment or its activity is gone it returns
         * Bundle.EMPTY, which has no error key.
         */
        override fun doInBackground(vararg args: String): Bundle {
            val fragment = fragmentWeakReference.get() ?: return Bundle.EMPTY
            val activity = fragment.activity ?: return Bundle.EMPTY
            val name = args[0]
            val email = args[1]
            val info = args[2]
            val message = args[3]

            val params = ParameterMap().apply {
                put("name", name)
                put("email", email)
                put("info", info)
                put("message", message)
            }

            val request = HttpPost("https://api.service.example/v1/tickets", params,
                    "application/json", null)

            val client = BzzzHttpClient(activity, "com.cytatro.pro/android/2.7.2 (363) (gzip)")
            // Both limits are in milliseconds, so connecting and reading may each take up to 30
            // seconds.
            client.setConnectionTimeout(30000)
            client.setReadTimeout(30000)

            val executor = RemoteExecutor(client, activity.contentResolver)
            // Only HandlerException is turned into a result: its message is stored under
            // EXTRA_BUG_REPORT, and that key is how onPostExecute tells failure from success. Any
            // other exception is not caught here.
            return try {
                executor.executeBundle(request, BaseBundleHandler())
            } catch (e: HandlerException) {
                Bundle().apply {
                    putString(Intent.EXTRA_BUG_REPORT, e.message)
                }
            }
        }

        /**
         * Runs on the main thread before doInBackground. Disabling the button and fields stops a
         * second send while this one is running.
         */
        override fun onPreExecute() {
            val fragment = fragmentWeakReference.get() ?: return
            fragment.apply {
                editTextName.isEnabled = false
                editTextEmail.isEnabled = false
                editTextMessage.isEnabled = false
                buttonSend.isEnabled = false
                buttonSend.setText(R.string.loading)
            }
        }

        /**
         * Restores the same enabled state as onPostExecute, so a cancelled request leaves the form
         * usable.
         */
        override fun onCancelled() {
            super.onCancelled()
            fragmentWeakReference.get()?.apply {
                editTextName.isEnabled = true
                editTextEmail.isEnabled = true
                editTextMessage.isEnabled = true
                buttonSend.isEnabled = true
                buttonSend.setText(R.string.prefs_contact_us_send)
            }
        }

        override fun onPostExecute(result: Bundle) {
            val fragment = fragmentWeakReference.get() ?: return
            fragment.apply {
                editTextName.isEnabled = true
                editTextEmail.isEnabled = true
                editTextMessage.isEnabled = true
                buttonSend.isEnabled = true
                buttonSend.setText(R.string.prefs_contact_us_send)
                // The branch depends only on whether the key is present. A null message is shown
                // as an empty string.
                if (result.containsKey(Intent.EXTRA_BUG_REPORT)) {
                    DialogHelper.showErrorDialog(fragment, -1, result.getString(Intent.EXTRA_BUG_REPORT) ?: "")
                } else {
                    // An empty bundle returned because the activity was gone also lands here, and
                    // the safe calls then do nothing.
                    activity?.setResult(Activity.RESULT_OK)
                    activity?.finish()
                }
            }
        }
    }

    companion object {
        /**
         * Holds the simple class name, ContactUsFragment.
         */
        val TAG: String = ContactUsFragment::class.java.simpleName
    }

}
