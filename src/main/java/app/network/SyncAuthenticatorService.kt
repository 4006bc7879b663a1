/*
 * Creates the authenticator when the service is created and hands its binder to each client that
 * binds; since onCreate runs before onBind, the lateinit field is set by then.
 */
package app.network

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Hands the account framework the SyncAccountAuthenticator (res/xml/authenticator.xml).
 */
class SyncAuthenticatorService : Service() {

    private lateinit var authenticator: SyncAccountAuthenticator

    override fun onCreate() {
        super.onCreate()
        authenticator = SyncAccountAuthenticator(this)
    }

    override fun onBind(intent: Intent): IBinder? = authenticator.iBinder
}
