/*
 * Sends the Android account framework to SyncPreviewActivity whenever it asks to add an account or
 * get an auth token. In both cases the result Bundle holds only an Intent under KEY_INTENT, and
 * the framework's response object rides along inside that intent. The remaining operations do
 * little: they return null, report that no features are present, or throw for editProperties.
 */
package app.network

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.cytatro.ux.sync.SyncPreviewActivity

class SyncAccountAuthenticator(private val context: Context) : AbstractAccountAuthenticator(context) {

    override fun addAccount(response: AccountAuthenticatorResponse, accountType: String, authTokenType: String,
                            requiredFeatures: Array<String>,
                            bundle: Bundle): Bundle {
        val intent = Intent(context, SyncPreviewActivity::class.java)
        // The NEW_TASK flag is set only on this intent; getAuthToken builds the same intent
        // without it.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
        // Putting the response into the intent gives SyncPreviewActivity the handle it needs to
        // hand a result back to the framework caller that asked to add the account.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
        val bundleOut = Bundle()
        bundleOut.putParcelable(AccountManager.KEY_INTENT, intent)
        return bundleOut
    }

    override fun confirmCredentials(accountAuthenticatorResponse: AccountAuthenticatorResponse,
                                    account: Account, bundle: Bundle): Bundle? {
        return null
    }

    override fun editProperties(accountAuthenticatorResponse: AccountAuthenticatorResponse,
                                accountType: String): Bundle {
        throw UnsupportedOperationException()
    }

    override fun getAuthToken(accountAuthenticatorResponse: AccountAuthenticatorResponse,
                              account: Account, authTokenType: String,
                              bundle: Bundle): Bundle {
        val intent = Intent(context, SyncPreviewActivity::class.java)
        // The token is never returned directly here; the caller always receives the activity
        // intent, even if an account already exists.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, accountAuthenticatorResponse)
        val bundleOut = Bundle()
        bundleOut.putParcelable(AccountManager.KEY_INTENT, intent)
        return bundleOut
    }

    override fun getAuthTokenLabel(authTokenType: String): String? {
        return null
    }

    override fun hasFeatures(accountAuthenticatorResponse: AccountAuthenticatorResponse,
                             account: Account, features: Array<String>): Bundle {
        val result = Bundle()
        // Every feature query gets false, whatever the features array holds, including an empty
        // one.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)
        return result
    }

    override fun updateCredentials(accountAuthenticatorResponse: AccountAuthenticatorResponse,
                                   account: Account, authTokenType: String, bundle: Bundle): Bundle? {
        return null
    }
}
