/*
 * End-to-end Robolectric tests of sign-in and sync against a LocalServer that is started before
 * each test and stopped after it. Sign-in goes through SyncAuthActivity, with the screen's
 * background requests awaited by pumping the main looper. Otherwise signedIn creates the account
 * and token directly. sync() calls SyncAdapter.onPerformSync the way the framework would. The
 * tests then compare the reminders on the server with those in the local provider, and also check
 * the status broadcasts, the signature check and how a forced sync is dispatched.
 */
package app.network

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.content.SyncResult
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import app.date.AccountUtils
import app.date.Prefs
import app.dialog.DialogHelper
import app.provider.BzzzContract
import app.reminder.list.ImmLeakFixActivity
import app.signature.SignatureTask
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import com.cytatro.service.AlarmTestSupport
import com.cytatro.service.LocalService
import com.cytatro.ux.MainActivity
import com.cytatro.sync.ForceSyncService
import com.cytatro.ux.sync.SyncAuthActivity
import com.cytatro.ux.sync.SyncPreviewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.LocalServer

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var server: LocalServer
    private val email = "ann@mail.example"

    @Before
    fun setUp() {
        server = LocalServer.start(0)
        // A static flag, reset so one test's value does not carry into the next.
        ImmLeakFixActivity.resumed = false
        // Points the app at this test's local server.
        Prefs.Settings2(ctx).setString("server_url", server.url())
        AlarmTestSupport.signApp()
    }

    @After
    fun tearDown() = server.stop()

    /** Runs the main looper until the condition holds: the screen's requests run in the background. */
    private fun waitFor(condition: () -> Boolean) {
        // Gives up after 10 seconds without failing, leaving the following assertions to fail
        // instead.
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            // Idling the main looper delivers results posted from background work.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun accounts() = AccountManager.get(ctx).getAccountsByType("com.cytatro.pro.ACCOUNT_TYPE")

    /** Submits the e-mail, then the code, on the sign-in screen. */
    private fun signInOnScreen(code: (String) -> String): SyncAuthActivity {
        val activity = Robolectric.buildActivity(SyncAuthActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.edit1).setText(email)
        activity.findViewById<View>(R.id.btn1).performClick()
        // The code step starts once text2 becomes visible.
        waitFor { activity.findViewById<View>(R.id.text2).visibility == View.VISIBLE }
        // The lambda maps the code the server sent to the text that is typed.
        activity.findViewById<EditText>(R.id.edit2).setText(code(server.codeSentTo(email)))
        activity.findViewById<View>(R.id.btn1).performClick()
        return activity
    }

    /** The account as the sign-in screen leaves it. */
    private fun signedIn() {
        server.register(email)
        val reply = server.signIn(email, server.codeSentTo(email))
        val account = Account(email, "com.cytatro.pro.ACCOUNT_TYPE")
        AccountManager.get(ctx).addAccountExplicitly(account, null, Bundle().apply {
            putString("extra_user_data", reply.get("user").toString())
            putString("extra_user_email", email)
        })
        // The token from the server's sign-in reply is stored under the app's token type, as a
        // real sign-in would.
        AccountManager.get(ctx).setAuthToken(account, "com.cytatro.pro.AUTH_TOKEN_TYPE", reply.get("token").asString)
        AccountUtils(ctx).prefs.edit().putString("account_email", email).apply()
    }

    /** What the sync framework does with the SyncService's adapter. */
    private fun sync() = ctx.contentResolver.acquireContentProviderClient("com.cytatro.pro")!!.use {
        // Runs on the test thread with an empty SyncResult; `use` closes the provider client
        // afterwards.
        SyncAdapter(ctx, true).onPerformSync(AccountUtils(ctx).getAccount(), Bundle(), "com.cytatro.pro", it, SyncResult())
    }

    private fun localDescriptions() = AlarmTestSupport.rows().map { it.description }

    private fun save(description: String) =
            LocalService.updateBzzzs(ctx, null, 0, listOf(Bzzz().apply { this.description = description }))

    @Test
    fun newUserRegistersAndSignsInWithTheIssuedCode() {
        // The issued code is typed unchanged.
        val activity = signInOnScreen { it }
        waitFor { accounts().isNotEmpty() }

        val account = accounts().single()
        assertEquals(email, AccountManager.get(ctx).getUserData(account, "extra_user_email"))
        // Signing in turns on automatic sync for the account.
        assertTrue(ContentResolver.getSyncAutomatically(account, "com.cytatro.pro"))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun wrongCodeIsRefusedWithTheErrorDialog() {
        // Always types a code different from the issued one: BBBBBB when it was AAAAAA, otherwise
        // AAAAAA.
        val activity = signInOnScreen { if (it == "AAAAAA") "BBBBBB" else "AAAAAA" }
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_content)!!
        // The error dialog is added under the tag "-1".
        waitFor { fragment.childFragmentManager.findFragmentByTag("-1") != null }

        val dialog = fragment.childFragmentManager.findFragmentByTag("-1")!!
        assertEquals(ctx.getString(R.string.error_wrong_email_password), dialog.requireArguments().getString("extra_message"))
        assertEquals(0, accounts().size)
        // a number past an int is no error code: it is shown as it came
        DialogHelper.showErrorDialog(fragment, -2, "3000000000")
        // Runs the pending transaction so the dialog can be found right away.
        fragment.childFragmentManager.executePendingTransactions()
        assertEquals("3000000000", fragment.childFragmentManager.findFragmentByTag("-2")!!.requireArguments().getString("extra_message"))
    }

    @Test
    fun remindersGoBothWaysOnSync() {
        signedIn()
        save("Buy milk")
        // Server reminder fields are given as strings.
        server.addBzzz(email, mapOf("alarm" to "ONCE", "status" to "NEW", "colorId" to "0", "description" to "Call Bob",
                "dateCreated" to "2026-01-01T10:00:00", "dateBzzz" to "2026-01-02T10:00:00"))
        sync()

        // One sync leaves both reminders on both sides.
        assertEquals(setOf("Buy milk", "Call Bob"), server.bzzzsOf(email).map { it.get("description").asString }.toSet())
        assertEquals(setOf("Buy milk", "Call Bob"), localDescriptions().toSet())
    }

    @Test
    fun deletedReminderGoesOnBothSides() {
        signedIn()
        save("Buy milk")
        save("Call Bob")
        sync()
        // Both ids are deleted below, so which one is which does not change the assertions.
        val (milk, bob) = server.bzzzsOf(email).map { it.get("bzzzId").asLong }

        // Deleted on the device, as the list screen deletes it; deleted on the server by another device
        AccountUtils(ctx).addRemovedIds(listOf(milk))
        ctx.contentResolver.delete(BzzzContract.bzzzUri, "bzzz_id=?", arrayOf(milk.toString()))
        server.deleteBzzz(bob)
        sync()

        assertEquals(0, server.bzzzsOf(email).size)
        assertEquals(0, localDescriptions().size)
    }

    @Test
    fun dismissedReminderIsDeletedOnTheServerAndUnlinkedHere() {
        signedIn()
        save("Buy milk")
        sync()
        // A null selection updates every row, marking each as dismissed and not synced.
        ctx.contentResolver.update(BzzzContract.bzzzUri, ContentValues().apply {
            put("status", "DISMISSED")
            put("synced", false)
        }, null, null)
        sync()

        assertEquals(0, server.bzzzsOf(email).size)
        ctx.contentResolver.query(BzzzContract.bzzzUri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // The row stays on the device but no longer has a server id.
            assertNull(Bzzz(it).bzzzId)
        }
    }

    @Test
    fun syncStatusIsBroadcast() {
        signedIn()
        sync()
        // Stopping the server makes the second sync fail.
        server.stop()
        sync()

        val intents = shadowOf(ctx).broadcastIntents.filter { it.action == "com.cytatro.pro.action_sync_status_change" }
        // Two broadcasts per sync; the final status differs once the server is gone.
        assertEquals(listOf(1, 2, 1, 3), intents.map { it.getIntExtra("extra_status", 0) })
        assertEquals(Int.MIN_VALUE.toString(), intents.last().getStringExtra(Intent.EXTRA_BUG_REPORT))
    }

    @Test
    fun signatureCheckIsRefused() {
        // checkStatus returns 1 for these arguments, and the "v" key is not written.
        assertEquals(1, SignatureTask(ctx, null).checkStatus("sig", "1"))
        assertTrue(!Prefs.Settings2(ctx).prefs.contains("v"))
    }

    @Test
    fun forcedSyncRunsInItsServiceAndWithoutAccountOpensThePreview() {
        // With no account, a forced sync opens the preview screen; once signed in, it starts
        // ForceSyncService.
        SyncAdapter.requestSync(ctx, true, true)
        assertEquals(SyncPreviewActivity::class.java.name, shadowOf(ctx).nextStartedActivity.component!!.className)

        signedIn()
        SyncAdapter.requestSync(ctx, true, true)
        assertEquals(ForceSyncService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
    }
}
