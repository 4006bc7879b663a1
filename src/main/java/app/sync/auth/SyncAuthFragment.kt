/*
 * Runs a two-step email sign-in screen: the first submit registers an email with a remote service,
 * and the second sends the email plus a six-character code to get a user record and token, which
 * become a syncing system account. Which step is active lives only in the views: the hint text
 * stays hidden during registration and is shown once registration succeeds. Each network call runs
 * in its own AsyncTask that locks the inputs, shows the refresh spinner, and passes either an
 * error dialog or the JSON reply to a success listener. Nested tasks and listeners reach the
 * fragment through weak references, and a remote config fetch supplies the email block list read
 * at submit time.
 */
package app.sync.auth

import android.accounts.Account
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.calendar.PulseAnimation
import app.date.AccountUtils
import app.dialog.DialogHelper
import app.date.HashUtils
import app.network.DynamicLinks
import app.remote.BzzzHttpClient
import app.remote.RemoteExecutor
import app.sync.handler.BaseBundleHandler
import app.reminder.list.GsonFragment
import com.cytatro.io.HandlerException
import com.cytatro.io.model.BZResponse
import com.cytatro.pro.R
import com.cytatro.ux.MainActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.GsonBuilder
import com.turbomanage.httpclient.HttpMethod
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.GregorianCalendar

@Suppress("DEPRECATION")
class SyncAuthFragment : GsonFragment() {

    /**
     * Its activated values feed the block list check in SubmitClickListener.
     */
    private lateinit var remoteConfig: FirebaseRemoteConfig

    /**
     * Set in onAttach, which runs before onCreateView reads the saved email; if no activity is
     * attached at that point, these lateinit fields stay unset.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var accountUtils: AccountUtils

    private lateinit var emailEdit: EditText
    private lateinit var titleText: TextView
    private lateinit var passwordLayout: TextInputLayout
    private lateinit var passwordEdit: EditText
    private lateinit var hintText: TextView
    private lateinit var actionButton: Button
    private lateinit var tosText: TextView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Kept so onPause can cancel whichever request is in flight; each new submit replaces the
     * reference without cancelling the previous task.
     */
    private var registerTask: RegisterTask? = null
    private var signInTask: SignInTask? = null

    /**
     * Created once per fragment instance and reused, so every task and view callback shares the
     * same weak-reference wrappers.
     */
    private val configListener = ConfigFetchListener(this)
    private val registerSuccessListener = RegisterSuccessListener(this)
    private val accountSuccessListener = AccountSuccessListener(this)
    private val submitClickListener = SubmitClickListener(this)

    override fun onAttach(context: Context) {
        super.onAttach(context)

        activity?.let { ctx ->
            prefs = ctx.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
            accountUtils = AccountUtils(ctx)
        }
    }

    /**
     * Binds the views, builds the terms text, and starts the remote config fetch; it depends on
     * prefs already being set by onAttach.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_sync_auth, container, false)
        emailEdit = rootView.findViewById(R.id.edit1)
        titleText = rootView.findViewById(R.id.text1)
        passwordLayout = rootView.findViewById(R.id.textInputLayout1)
        passwordEdit = rootView.findViewById(R.id.edit2)
        hintText = rootView.findViewById(R.id.text2)
        actionButton = rootView.findViewById(R.id.btn1)

        tosText = rootView.findViewById(R.id.text3)
        // Html.fromHtml turns the two anchors inserted into the string resource into link spans,
        // and LinkMovementMethod makes those spans respond to taps.
        tosText.text = Html.fromHtml(getString(R.string.prefs_by_continue_you_accept_tos,
                "<a href=\"https://www.app.example/terms-of-service.html\">${getString(R.string.prefs_tos)}</a>",
                "<a href=\"https://www.app.example/privacy-policy.html\">${getString(R.string.prefs_privacy)}</a>"))
        tosText.movementMethod = LinkMovementMethod.getInstance()

        // Prefills the email stored by RegisterSuccessListener, but the form still starts in the
        // registration step because hintText is not made visible here.
        if (prefs.contains("email_registered")) {
            emailEdit.setText(prefs.getString("email_registered", ""))
        }
        actionButton.setOnClickListener(submitClickListener)

        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout)
        // The layout serves only as a progress indicator driven by the tasks, so a manual pull is
        // undone at once.
        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = false
        }

        // Defaults from the XML resource answer getString until a fetch is activated, so the block
        // list has a value before any fetch succeeds.
        remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.setDefaults(R.xml.remote_config_defaults)
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build()
        remoteConfig.setConfigSettings(configSettings)

        // 24 * 60 * 60 = 86400 seconds; fetched values younger than that are served from the cache
        // instead of the network.
        var cacheExpiration: Long = 24 * 60 * 60 // 1 day in seconds.
        // No cache expiration in developer mode.
        if (remoteConfig.info.configSettings.isDeveloperModeEnabled) {
            cacheExpiration = 0
        }

        // Passing the activity ties the listener to it, so the callback is dropped if the activity
        // stops first; otherwise ConfigFetchListener activates the result.
        activity?.let { ctx ->
            remoteConfig.fetch(cacheExpiration).addOnCompleteListener(ctx, configListener)
        }

        return rootView
    }

    /**
     * After cancel, the task's onCancelled runs instead of onPostExecute, re-enabling the inputs
     * and stopping the spinner, so a reply arriving for a paused screen is discarded.
     */
    override fun onPause() {
        registerTask?.cancel(true)
        signInTask?.cancel(true)
        super.onPause()
    }

    /**
     * Posts the entered email to the registration endpoint. Failures are returned in the Bundle
     * under EXTRA_BUG_REPORT rather than thrown, so onPostExecute has one place to choose between
     * the error dialog and the success listener.
     */
    private class RegisterTask(fragment: SyncAuthFragment, val listener: SuccessListener)
        : AsyncTask<String, Void, Bundle>() {

        val fragmentRef: WeakReference<SyncAuthFragment> = WeakReference(fragment)

        /**
         * Locks the email field and button while the request runs, so the same view cannot submit
         * a second parallel request.
         */
        override fun onPreExecute() {
            fragmentRef.get()?.let {
                it.emailEdit.isEnabled = false
                it.actionButton.isEnabled = false
                it.swipeRefreshLayout.isRefreshing = true
            }
        }

        /**
         * Runs off the main thread; if the fragment was collected or has no activity, it returns
         * an error Bundle at once instead of sending the request.
         */
        override fun doInBackground(vararg params: String): Bundle {
            val fragment = fragmentRef.get()
                    ?: return Bundle().apply { putString(Intent.EXTRA_BUG_REPORT, "Fragment is null") }
            val ctx = fragment.activity
                    ?: return Bundle().apply { putString(Intent.EXTRA_BUG_REPORT, "Activity is null") }
            val email = params[0]
            val request = DynamicLinks.Builder(HttpMethod.POST,
                    "https://api.service.example/v1/bz/users")
            request.params.map.put("email", email)
            // Both timeouts are 30000 ms, that is 30 seconds each for connecting and for reading.
            val httpClient = BzzzHttpClient(ctx, "com.example.app/android/2.7.2 (363) (gzip)")
            httpClient.setConnectionTimeout(30000)
            httpClient.setReadTimeout(30000)
            val executor = RemoteExecutor(httpClient, ctx.contentResolver)
            // Only HandlerException is caught and turned into an error Bundle; a null message ends
            // up as an empty dialog text.
            return try {
                executor.executeBundle(request.build(), BaseBundleHandler())
            } catch (e: HandlerException) {
                e.printStackTrace()
                Bundle().apply {
                    putString(Intent.EXTRA_BUG_REPORT, e.message)
                }
            }
        }

        override fun onCancelled() {
            super.onCancelled()
            fragmentRef.get()?.let {
                it.swipeRefreshLayout.isRefreshing = false
                it.emailEdit.isEnabled = true
                it.actionButton.isEnabled = true
            }
        }

        /**
         * Inputs are re-enabled in both branches. A reply without EXTRA_RETURN_RESULT reaches the
         * listener as "{}".
         */
        override fun onPostExecute(result: Bundle) {
            fragmentRef.get()?.let {
                it.emailEdit.isEnabled = true
                it.actionButton.isEnabled = true
                it.swipeRefreshLayout.isRefreshing = false
                if (result.containsKey(Intent.EXTRA_BUG_REPORT)) {
                    DialogHelper.showErrorDialog(it, -1, result.getString(Intent.EXTRA_BUG_REPORT)
                            ?: "")
                } else {
                    listener.onSuccess(result.getString(Intent.EXTRA_RETURN_RESULT) ?: "{}")
                }
            }
        }
    }

    /**
     * Same flow as RegisterTask, but it posts email and password to the auth endpoint and also
     * locks the password field; its listener is AccountSuccessListener, which expects a user and a
     * token in the reply.
     */
    private class SignInTask(fragment: SyncAuthFragment, val listener: SuccessListener)
        : AsyncTask<String, Void, Bundle>() {

        val fragmentRef: WeakReference<SyncAuthFragment> = WeakReference(fragment)

        override fun onPreExecute() {
            fragmentRef.get()?.let {
                it.emailEdit.isEnabled = false
                it.passwordEdit.isEnabled = false
                it.actionButton.isEnabled = false
                it.swipeRefreshLayout.isRefreshing = true
            }
        }

        /**
         * params must hold the email at index 0 and the password at index 1, the order in which
         * SubmitClickListener passes them.
         */
        override fun doInBackground(vararg params: String): Bundle {
            val fragment = fragmentRef.get()
                    ?: return Bundle().apply { putString(Intent.EXTRA_BUG_REPORT, "Fragment is null") }
            val ctx = fragment.activity
                    ?: return Bundle().apply { putString(Intent.EXTRA_BUG_REPORT, "Activity is null") }
            val email = params[0]
            val password = params[1]
            val request = DynamicLinks.Builder(HttpMethod.POST,
                    "https://api.service.example/v1/bz/auth")
            request.params.map.put("email", email)
            request.params.map.put("password", password)
            val httpClient = BzzzHttpClient(ctx, "com.example.app/android/2.7.2 (363) (gzip)")
            httpClient.setConnectionTimeout(30000)
            httpClient.setReadTimeout(30000)
            val executor = RemoteExecutor(httpClient, ctx.contentResolver)
            return try {
                executor.executeBundle(request.build(), BaseBundleHandler())
            } catch (e: HandlerException) {
                Bundle().apply {
                    putString(Intent.EXTRA_BUG_REPORT, e.message)
                }
            }
        }

        override fun onCancelled() {
            super.onCancelled()
            fragmentRef.get()?.let {
                it.swipeRefreshLayout.isRefreshing = false
                it.emailEdit.isEnabled = true
                it.passwordEdit.isEnabled = true
                it.actionButton.isEnabled = true
            }
        }

        override fun onPostExecute(result: Bundle) {
            fragmentRef.get()?.let {
                it.emailEdit.isEnabled = true
                it.passwordEdit.isEnabled = true
                it.actionButton.isEnabled = true
                it.swipeRefreshLayout.isRefreshing = false
                if (result.containsKey(Intent.EXTRA_BUG_REPORT)) {
                    DialogHelper.showErrorDialog(it, -1, result.getString(Intent.EXTRA_BUG_REPORT)
                            ?: "")
                } else {
                    listener.onSuccess(result.getString(Intent.EXTRA_RETURN_RESULT) ?: "{}")
                }
            }
        }
    }

    /**
     * Receives the raw JSON string from a successful task result.
     */
    private interface SuccessListener {
        fun onSuccess(json: String)
    }

    /**
     * activateFetched makes fetched values visible to later getString calls; when the fetch fails,
     * the previously active values or the defaults remain.
     */
    private class ConfigFetchListener(fragment: SyncAuthFragment) : OnCompleteListener<Void> {

        val fragmentRef: WeakReference<SyncAuthFragment> = WeakReference(fragment)

        override fun onComplete(task: Task<Void>) {
            fragmentRef.get()?.let {
                if (task.isSuccessful) {
                    it.remoteConfig.activateFetched()
                }
            }
        }
    }

    /**
     * Switches the form from the registration step to the sign-in step. SubmitClickListener reads
     * a visible hintText as the sign-in step, so this switch is what lets the second submit start
     * SignInTask.
     */
    private class RegisterSuccessListener(fragment: SyncAuthFragment) : SuccessListener {
        val fragmentRef: WeakReference<SyncAuthFragment> = WeakReference(fragment)

        override fun onSuccess(json: String) {
            fragmentRef.get()?.let {
                val email = it.emailEdit
                val password = it.passwordEdit
                val title = it.titleText
                val hint = it.hintText
                val action = it.actionButton
                // apply writes asynchronously; the saved email prefills the field the next time
                // the view is created.
                it.prefs.edit().putString("email_registered", email.text.toString()).apply()
                title.visibility = View.GONE
                it.passwordLayout.visibility = View.VISIBLE
                hint.visibility = View.VISIBLE
                action.setText(R.string.sign_in)
                // Both views start fully transparent and fade to opaque over 400 ms with
                // ease-in-out timing.
                ViewCompat.setAlpha(password, 0f)
                hint.alpha = 0f
                val interpolator = AccelerateDecelerateInterpolator()
                val duration: Long = 400
                password.animate()
                        .alpha(1f)
                        .setInterpolator(interpolator)
                        .setDuration(duration)
                        .start()
                hint.animate()
                        .alpha(1f)
                        .setInterpolator(interpolator)
                        .setDuration(duration)
                        .start()

                // Focus moves to the password field after 1000 ms, once the 400 ms fade has
                // finished.
                password.postDelayed({
                    password.requestFocus()
                }, 1000)
            }
        }
    }

    /**
     * Turns a sign-in reply into a device account. Gson is built with a date pattern and Calendar
     * adapters so the BZResponse fields parse. If either user or token is absent, nothing further
     * happens and the screen stays as it is.
     */
    private class AccountSuccessListener(fragment: SyncAuthFragment) : SuccessListener {
        val fragmentRef: WeakReference<SyncAuthFragment> = WeakReference(fragment)

        override fun onSuccess(json: String) {
            fragmentRef.get()?.let {

                val gson = GsonBuilder()
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        .serializeNulls()
                        .registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
                        .registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
                        .create()
                val response = gson.fromJson(json, BZResponse::class.java)

                response.user?.let { user ->
                    response.token?.let { token ->

                        val accountUtils = it.accountUtils
                        accountUtils.removeAccounts()
                        accountUtils.prefs.edit().putString("account_email", user.email).apply()
                        // A null or empty name falls back to the email; for example, name "" with
                        // email x gives the account name x.
                        val accountName = if (user.name.isNullOrEmpty()) user.email else user.name!!
                        val account = Account(accountName, "com.cytatro.pro.ACCOUNT_TYPE")
                        // The user object is stored as JSON with the same date settings as the
                        // parser, so it can be read back with a matching Gson.
                        val userData = Bundle().apply {
                            putString("extra_user_data",
                                    GsonBuilder()
                                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                                            .serializeNulls()
                                            .registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
                                            .registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
                                            .create().toJson(user))
                            putString("extra_user_email", user.email)
                        }
                        // addAccountExplicitly returns false when the account could not be added,
                        // for instance when one with the same name and type already exists. The
                        // sync flags and token below are still applied to the Account object.
                        val result = accountUtils.accountManager.addAccountExplicitly(account, null, userData)
                        // Marks the account syncable for the app's content authority and turns on
                        // automatic sync, so the system can schedule syncs without a manual
                        // request.
                        ContentResolver.setIsSyncable(account, "com.cytatro.pro", 1)
                        ContentResolver.setSyncAutomatically(account, "com.cytatro.pro", true)
                        accountUtils.accountManager.setAuthToken(account, "com.cytatro.pro.AUTH_TOKEN_TYPE", token)

                        // A successful add opens MainActivity with extra_sync set to true;
                        // otherwise a generic error toast is shown. In both cases the hosting
                        // activity then finishes.
                        accountUtils.contextRef.get()?.let { ctx ->
                            if (result) {
                                ctx.startActivity(Intent(ctx, MainActivity::class.java).apply {
                                    putExtra("extra_sync", true)
                                })
                            } else {
                                Toast.makeText(ctx, ctx.getString(R.string.error_unknown), Toast.LENGTH_LONG).show()
                            }
                        }
                        it.activity?.finish()
                    }
                }
            }
        }
    }

    /**
     * Chooses the step by hintText visibility: hidden means register, and visible means sign in.
     */
    private class SubmitClickListener(fragment: SyncAuthFragment) : View.OnClickListener {
        val fragmentRef: WeakReference<SyncAuthFragment> = WeakReference(fragment)

        override fun onClick(v: View) {

            fragmentRef.get()?.let {
                val email = it.emailEdit
                val password = it.passwordEdit
                val hint = it.hintText

                // The config string is split on commas. For example, "spam.example,,tmp.example"
                // gives three entries, and the blank one is skipped. Any address containing one of
                // the other two entries as a substring gets a pulse on the email field instead of
                // a request.
                val emailBlackList = it.remoteConfig.getString("email_black_list").split(",")
                if (hint.visibility == View.GONE) {
                    if (email.text.isNotEmpty()) {
                        // Trimming drops leading and trailing characters up to and including the
                        // space character, which also covers tabs and newlines.
                        val emailAddress = email.text.toString().trim { it <= ' ' }
                        for (blackList in emailBlackList) {
                            if (!blackList.isBlank() && emailAddress.contains(blackList)) {
                                email.startAnimation(PulseAnimation(amplitude = 0.3f))
                                return
                            }
                        }
                        it.registerTask = RegisterTask(it, it.registerSuccessListener)
                        it.registerTask?.execute(emailAddress)
                    } else {
                        email.startAnimation(PulseAnimation(amplitude = 0.3f))
                    }
                } else {
                    if (email.text.isEmpty()) {
                        email.startAnimation(PulseAnimation(amplitude = 0.3f))
                    } else if (password.text.length != 6) {
                        password.startAnimation(PulseAnimation(amplitude = 0.3f))
                    } else {
                        it.signInTask = SignInTask(it, it.accountSuccessListener)
                        it.signInTask?.execute(email.text.toString().trim { it <= ' ' },
                                password.text.toString().trim { it <= ' ' })
                    }
                }
            }
        }
    }

    companion object {
        val TAG: String = SyncAuthFragment::class.java.simpleName
    }
}
