/*
 * Manages the signed-in account of one fixed account type through AccountManager. The account is
 * the one whose stored user email matches the email saved under "account_email" in the "PREFS"
 * shared preferences. Every account-dependent method goes through getAccount, which throws
 * AuthenticatorException when nothing matches, so a missing account, a cancelled token request and
 * an IO failure all reach callers as that one exception. Each account's user data holds the user
 * as JSON and a JSON list of removed ids; both are read and written with Gson set up with a date
 * format and Calendar adapters.
 */
package app.date

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AuthenticatorException
import android.accounts.OperationCanceledException
import android.content.Context
import android.content.Intent
import com.cytatro.io.model.User
import com.cytatro.ux.sync.SyncPreviewActivity
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.GregorianCalendar

class AccountUtils(context: Context) {
    /**
     * Held weakly so this object does not keep the Context alive; openSyncPreview silently does
     * nothing once it has been cleared.
     */
    val contextRef: WeakReference<Context> = WeakReference(context)
    val accountManager: AccountManager = AccountManager.get(context)
    val prefs = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
    /**
     * Used by addRemovedIds; the Calendar and GregorianCalendar adapters make both declared types
     * go through HashUtils.CalendarAdapter rather than Gson's default handling.
     */
    val gson: Gson = GsonBuilder().apply {
        setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        setPrettyPrinting()
        registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
        registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
    }.create()

    /**
     * Removal is requested without a callback or handler, so this does not wait for it to finish.
     * The saved email is then cleared, and getAccount stops matching even an account that is still
     * present.
     */
    fun removeAccounts() {
        val accounts = accountManager.getAccountsByType("com.cytatro.pro.ACCOUNT_TYPE")
        accounts.forEach { a ->
            accountManager.removeAccount(a, null, null)
        }
        prefs.edit().remove("account_email").apply()
    }

    /**
     * The email comparison ignores case, accounts with no stored email are skipped, and when
     * several accounts match, the first one returned by getAccountsByType wins.
     */
    fun getAccount(): Account {
        val accounts = accountManager.getAccountsByType("com.cytatro.pro.ACCOUNT_TYPE")
        return accounts.firstOrNull { a ->
            val userEmail = accountManager.getUserData(a, "extra_user_email")
            userEmail != null && userEmail.equals(prefs.getString("account_email", ""), ignoreCase = true)
        } ?: throw AuthenticatorException()
    }

    /**
     * blockingGetAuthToken waits for the authenticator, so this must run off the main thread; the
     * true argument asks AccountManager to notify the user if authentication fails.
     */
    fun getAuthToken(): String {
        try {
            return accountManager.blockingGetAuthToken(getAccount(), "com.cytatro.pro.AUTH_TOKEN_TYPE", true)
        } catch (e: OperationCanceledException) {
            throw AuthenticatorException()
        } catch (e: IOException) {
            throw AuthenticatorException()
        }
    }

    /**
     * Builds a Gson with the same settings as the field and parses the account's "extra_user_data"
     * JSON into a User.
     */
    fun getUser(): User {
        val gson: Gson = GsonBuilder().apply {
            setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            setPrettyPrinting()
            registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
            registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
        }.create()
        val response = accountManager.getUserData(getAccount(), "extra_user_data")
        return gson.fromJson(response, User::class.java)
    }

    /**
     * Returns true exactly when getAccount finds a matching account; only AuthenticatorException
     * is turned into false.
     */
    fun hasAccount(): Boolean {
        try {
            getAccount()
            return true
        } catch (e: AuthenticatorException) {
            return false
        }
    }

    fun openSyncPreview() {
        contextRef.get()?.let {
            // FLAG_ACTIVITY_NEW_TASK is needed because the held Context may not be an Activity.
            val intent = Intent(it, SyncPreviewActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            it.startActivity(intent)
        }
    }

    /**
     * Appends to the stored list without removing duplicates: a stored "[1,2]" plus [2,3] is saved
     * as [1,2,2,3]. A missing key starts a new list, and with no account nothing is stored and
     * nothing is thrown.
     */
    fun addRemovedIds(cloudIds: List<Long>) {
        // The TypeToken subclass keeps the List<Long> element type so that Gson reads the numbers
        // as Long values.
        val removedIdsType = RemovedIdsToken().type
        try {
            val account = getAccount()
            val removedIds: MutableList<Long>
            val ids = accountManager.getUserData(account, "removed_ids")
            if (ids == null) {
                removedIds = ArrayList()
            } else {
                removedIds = gson.fromJson<MutableList<Long>>(ids, removedIdsType)
            }
            removedIds.addAll(cloudIds)
            accountManager.setUserData(account, "removed_ids", gson.toJson(removedIds))
        } catch (e: AuthenticatorException) {
            // no-op
        }
    }
}
