/*
 * Shows a form that collects a name, an email address and a language, and sends them with a device
 * description to a remote endpoint. The click listener checks the fields and starts the background
 * task. That task disables the form while the request runs, then re-enables it and either shows an
 * error dialog or finishes the activity. Both nested classes reach the fragment only through a
 * weak reference, so a pending click or request does not keep a destroyed fragment in memory. The
 * adapter is built in onAttach, which runs before onCreateView binds it to the spinner.
 */
package app.contact

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.calendar.PulseAnimation
import app.dialog.DialogHelper
import app.reminder.list.GsonFragment
import app.remote.BzzzHttpClient
import app.remote.RemoteExecutor
import app.sync.handler.BaseBundleHandler
import com.cytatro.io.HandlerException
import com.cytatro.pro.R
import com.turbomanage.httpclient.HttpPost
import com.turbomanage.httpclient.ParameterMap
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale

class HelpUsTranslateFragment : GsonFragment() {

  companion object {
    private val TAG: String = HelpUsTranslateFragment::class.java.simpleName
  }

  class SendClickListener(fragment: HelpUsTranslateFragment) : View.OnClickListener {

    val fragmentWeakReference: WeakReference<HelpUsTranslateFragment?> = WeakReference<HelpUsTranslateFragment?>(fragment)

    override fun onClick(view: View) {
      // If the fragment has already been garbage-collected, the click does nothing.
      val fragment = fragmentWeakReference.get() ?: return
      // Fields are checked in the order name, email, language. Only the first failing field
      // pulses, and nothing is sent.
      if (fragment.editTextName.text.isEmpty()) {
        fragment.editTextName.startAnimation(PulseAnimation(0.3f))
      } else if (fragment.editTextEmail.text.isEmpty()) {
        fragment.editTextEmail.startAnimation(PulseAnimation(0.3f))
      } else if (fragment.spinnerLang.selectedItem.toString() == fragment.getString(R.string.none)) {
        fragment.spinnerLang.startAnimation(PulseAnimation(0.3f))
      } else {
        val infoBuilder = StringBuilder()
        infoBuilder.append("com.example.reminder")
        infoBuilder.append(".v").append(363)
        // Device is treated as rooted when built with test keys or a su binary is present
        val tags = Build.TAGS
        val rooted = (tags != null && tags.contains("test-keys")) ||
            arrayOf(
                "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
                "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
                "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
            ).any { File(it).exists() }
        // "rooted" is appended with no separator. A rooted device therefore yields the suffix
        // ".v363rooted", followed by space-separated brand, model, product, device and
        // manufacturer.
        if (rooted) infoBuilder.append("rooted")
        infoBuilder.append(" ").append(android.os.Build.BRAND)
        infoBuilder.append(" ").append(android.os.Build.MODEL)
        infoBuilder.append(" ").append(android.os.Build.PRODUCT)
        infoBuilder.append(" ").append(android.os.Build.DEVICE)
        infoBuilder.append(" ").append(android.os.Build.MANUFACTURER)
        val info = infoBuilder.toString()
        // doInBackground reads these by position: 0 name, 1 email, 2 device info, 3 language.
        SendTask(fragment).execute(
            fragment.editTextName.text.toString(),
            fragment.editTextEmail.text.toString(),
            info,
            fragment.spinnerLang.selectedItem.toString()
        )
      }
    }
  }

  class SendTask(fragment: HelpUsTranslateFragment) : AsyncTask<String, Void, Bundle>() {

    val fragmentWeakReference: WeakReference<HelpUsTranslateFragment?> = WeakReference<HelpUsTranslateFragment?>(fragment)

    /**
     * Runs on the main thread before the request and locks every input so a second send cannot
     * start. onPostExecute or onCancelled unlocks them.
     */
    override fun onPreExecute() {
      fragmentWeakReference.get()?.run {
        editTextName.isEnabled = false
        editTextEmail.isEnabled = false
        spinnerLang.isEnabled = false
        buttonSend.isEnabled = false
        buttonSend.setText(R.string.loading)
      }
    }

    override fun doInBackground(vararg args: String): Bundle {
      // The activity serves as the Context for the client and supplies the content resolver. If
      // the fragment or activity is gone, the request is skipped and Bundle.EMPTY is returned.
      fragmentWeakReference.get()?.activity?.apply {
        val params = ParameterMap()
        params.put("name", args[0])
        params.put("email", args[1])
        params.put("info", args[2])
        params.put("lang", args[3])

        val request = HttpPost(
            "https://api.backend.example/v1/localizations",
            params,
            "application/json",
            null
        )
        val client = BzzzHttpClient(this, "com.example.reminder/android/2.7.2 (363) (gzip)")
        // Both timeouts are in milliseconds, so 30000 gives 30 seconds each.
        client.setReadTimeout(30000)
        client.setConnectionTimeout(30000)

        val remote = RemoteExecutor(client, contentResolver)
        // Only HandlerException is caught. Its message is stored under EXTRA_BUG_REPORT, which
        // serves as the failure marker for onPostExecute.
        return try {
          remote.executeBundle(request, BaseBundleHandler())
        } catch (e : HandlerException) {
          Bundle().apply { putString(Intent.EXTRA_BUG_REPORT, e.message) }
        }
      }
      return Bundle.EMPTY
    }

    override fun onPostExecute(result: Bundle) {
      fragmentWeakReference.get()?.run {
        editTextName.isEnabled = true
        editTextEmail.isEnabled = true
        spinnerLang.isEnabled = true
        buttonSend.isEnabled = true
        buttonSend.setText(R.string.prefs_contact_us_send)
        // The presence of the key alone selects the error path, and a null message is shown as an
        // empty string. Any bundle without the key, including Bundle.EMPTY, is treated as success
        // and closes the activity.
        if (result.containsKey(Intent.EXTRA_BUG_REPORT)) {
          DialogHelper.showErrorDialog(this, Activity.RESULT_OK,
              result.getString(Intent.EXTRA_BUG_REPORT) ?: "")
        } else {
          activity?.setResult(Activity.RESULT_OK)
          activity?.finish()
        }
      }
    }

    /**
     * Restores the same control state as onPostExecute but shows no dialog and leaves the activity
     * open.
     */
    override fun onCancelled() {
      super.onCancelled()
      fragmentWeakReference.get()?.run {
        editTextName.isEnabled = true
        editTextEmail.isEnabled = true
        spinnerLang.isEnabled = true
        buttonSend.isEnabled = true
        buttonSend.setText(R.string.prefs_contact_us_send)
      }
    }

  }

  lateinit var editTextName: EditText

  lateinit var editTextEmail: EditText

  lateinit var adapter: ArrayAdapter<String>

  lateinit var spinnerLang: Spinner

  lateinit var tos: TextView

  lateinit var buttonSend: Button

  /**
   * Created together with the fragment. It keeps only a weak reference back to it.
   */
  val clickListener = SendClickListener(this)

  override fun onAttach(context: Context) {
    super.onAttach(context)
    val activity = activity ?: return
    // linkedSetOf keeps insertion order and drops duplicates. Locales such as en_US and en_GB
    // share the display language "English", so it appears once, after the placeholder.
    val langs = linkedSetOf(getString(R.string.none))
    for (locale in Locale.getAvailableLocales()) {
      langs.add(locale.displayLanguage)
    }
    adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, android.R.id.text1, ArrayList(langs))
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_help_us_translate, container, false).apply {
      editTextName = findViewById(R.id.edit1)!!
      editTextEmail = findViewById(R.id.edit2)!!
      spinnerLang = findViewById(R.id.spinner1)!!
      tos = findViewById(R.id.text1)!!
      // The link labels are wrapped in HTML anchors and passed as format arguments. Html.fromHtml
      // turns them into spans, and LinkMovementMethod makes them tappable.
      val tosLink = "<a href=\"https://reminder.example/terms-of-service.html\">".plus(getString(R.string.prefs_tos)).plus("</a>")
      val privacyLink = "<a href=\"https://reminder.example/privacy-policy.html\">".plus(getString(R.string.prefs_privacy)).plus("</a>")
      tos.text = Html.fromHtml(getString(R.string.prefs_by_continue_you_accept_tos, tosLink, privacyLink))
      tos.movementMethod = LinkMovementMethod.getInstance()
      spinnerLang.adapter = adapter
      buttonSend = findViewById(R.id.btn1)!!
      buttonSend.setOnClickListener(clickListener)
    }
  }

}
