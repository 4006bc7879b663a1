/*
 * Hosts the app's main screen, which shows one of four tabs in fragment_content, chosen from a
 * navigation drawer. A drawer tap goes through NavItemListener to selectNavigationItem, which
 * records currentTab at once and posts the menu item id to NavHandler. NavHandler later swaps the
 * fragment, stores the tab index in prefsWrapper and sets the title. onPause writes currentTab
 * back to the preferences, and onResume reads it and re-posts the matching item, so the stored tab
 * links the lifecycle callbacks. onCreate also builds a certificate digest and the license-check
 * objects; initLicenseCheck then runs billing or license verification, and the billing results set
 * the ads-blocked flag.
 */
package com.cytatro.ux

import android.animation.Animator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentProviderOperation
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateInterpolator
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.date.ConsentUtils
import app.date.HashUtils
import app.date.Prefs
import app.date.SendLogActivity
import app.date.billing.BillingHelper
import app.date.billing.BillingResult
import app.date.billing.Inventory
import app.core.common.billing.LicenseKeys
import app.core.common.billing.LicenseResultListener
import app.date.DateUtils.TimeWrapper
import app.dialog.ConfirmDialogFragment
import app.network.SyncAdapter
import app.signature.SignatureTask
import app.calendar.CalendarFragment
import app.reminder.list.ImmLeakFixActivity
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.MRAIDPolicy
import com.cytatro.pro.R
import com.cytatro.service.AlarmService
import com.cytatro.service.LocalService
import com.cytatro.service.PlaybackService
import com.cytatro.ui.banner.BannerView
import com.cytatro.ux.base.BZListFragment
import com.cytatro.ux.imprt.MainImportActivity
import com.cytatro.ux.settings.GoProActivity
import com.cytatro.ux.settings.HelpUsTranslateActivity
import com.cytatro.ux.settings.SettingsActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.material.navigation.NavigationView
import com.google.android.vending.licensing.AESObfuscator
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.ServerManagedPolicy
import com.google.firebase.analytics.FirebaseAnalytics
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import java.io.File
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Tab indices used throughout: 0 shows the reminders list, 1 the calendar, 2 birthdays and 3
 * completed items. Several small nested classes hold the activity through a WeakReference, so
 * pending callbacks do not keep a destroyed activity alive.
 */
class MainActivity : ImmLeakFixActivity(),
    CalendarFragment.PageChangeListener,
    GoogleApiClient.OnConnectionFailedListener {

    companion object {
        @JvmStatic
        fun start(context: Context) {
            // Starts the activity with a plain explicit intent and no extras.
            context.startActivity(Intent(context, MainActivity::class.java))
        }
    }

    /**
     * Set first in onCreate, before super.onCreate; NavHandler, onPrepareOptionsMenu and the
     * callbacks all read it, so nothing may touch it earlier.
     */
    lateinit var prefsWrapper: Prefs.Settings2

    private lateinit var toolbar: Toolbar
    private lateinit var bannerView: BannerView
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var drawerToggle: ActionBarDrawerToggle

    private var searchView: SearchView? = null
    /**
     * In-memory tab index, updated as soon as a tab is picked, while the stored tab changes only
     * when NavHandler commits the switch.
     */
    private var currentTab: Int = 0

    /**
     * Created during field initialization on the main thread, so its messages run on the main
     * looper, where fragment transactions are allowed.
     */
    private val handler = NavHandler(this)

    private var billingManager: BillingHelper? = null
    private var licenseChecker: LicenseChecker? = null

    private val purchaseListener = LicenseResultListener(this)

    private var hashTask: SignatureTask? = null
    /**
     * Hex digest from onCreate and the timestamp mixed into it; both stay null if the certificate
     * could not be read, and are passed as a pair to SignatureTask.
     */
    private var signatureHash: String? = null
    private var timestamp: String? = null

    /**
     * Calendar page captured in onPause while tab 1 is showing, then handed to the next
     * CalendarFragment through extra_position.
     */
    private var savedCalendarPosition = 0

    private var analytics: FirebaseAnalytics? = null

    /**
     * Each helper is created once per activity so that register/unregister and the billing calls
     * receive the same instance every time.
     */
    private val refreshReceiver = RefreshReceiver(this)
    private val navItemListener = NavItemListener(this)
    private val purchaseCallback = PurchaseCallback(this)
    private val adsStatusCallback = AdsStatusCallback(this)
    private val taskCallback = TaskCallback(this)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 is the one onTranslateClick uses for the translate screen.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                val message = resources.getString(R.string.prefs_contact_us_success)
                val ok = resources.getString(R.string.ok)
                // Builds a message-only confirmation with just a neutral OK button; title,
                // positive and negative entries are passed as null.
                val fragment = ConfirmDialogFragment()
                val args = Bundle()
                args.putString("extra_title", null)
                args.putString("extra_message", message)
                args.putString("extra_positive_btn", null)
                args.putString("extra_neutral_btn", ok)
                args.putString("extra_negative_btn", null)
                fragment.arguments = args
                fragment.show(supportFragmentManager, null)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The drawer toggle needs the new configuration to redraw its indicator; the menu is
        // rebuilt because screen_is_narrow can differ between configurations.
        drawerToggle.onConfigurationChanged(newConfig)
        invalidateOptionsMenu()
    }

    override fun onConnectionFailed(result: ConnectionResult) {
        // nop
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        prefsWrapper = Prefs.Settings2(this)
        // The theme, orientation and language are applied before super.onCreate so that views
        // inflated afterwards use them.
        setTheme(prefsWrapper.appTheme.noTitleBarTheme)
        prefsWrapper.applyOrientation(this)
        prefsWrapper.applyLanguage(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        try {
            val packageInfo =
                packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            // Only the first signing certificate is used.
            val cert: String? = packageInfo.signatures[0].toCharsString()
            if (cert != null && cert.isNotEmpty()) {
                // The timestamp is drawn once and placed on both sides of the certificate's
                // SHA-256 hex, giving timestamp + hash + timestamp.
                timestamp = System.currentTimeMillis().toString()
                val items = StringBuilder()
                items.append(timestamp)
                items.append(HashUtils.sha256Hex(cert))
                items.append(timestamp)

                var digest: String? = null
                try {
                    val algorithm = MessageDigest.getInstance("MD5")
                    val b = algorithm.digest(items.toString().toByteArray(Charset.forName("UTF-8")))
                    val sb = StringBuffer()
                    // OR-ing with 0x100 keeps a leading zero: byte 0x0A becomes 0x10A, "10a", and
                    // substring(1, 3) gives "0a"; byte -1 masks to 0xFF, giving "1ff" and then
                    // "ff".
                    b.forEach { sb.append(Integer.toHexString(0x100 or (it.toInt() and 0xFF)).substring(1, 3)) }
                    digest = sb.toString()
                } catch (ignored: NoSuchAlgorithmException) {
                } catch (ignored: UnsupportedEncodingException) {
                }

                // If MD5 or UTF-8 is unavailable, digest stays null and signatureHash is left
                // null.
                signatureHash = digest
            }
        } catch (e: PackageManager.NameNotFoundException) {
        }

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        // MoPub is told about every lifecycle step (create, start, resume, pause, stop, destroy)
        // in the matching callback.
        MoPub.onCreate(this)
        // Amazon ad registration runs only when ads are allowed for these preferences; onStart
        // applies the same check to MoPub.
        if (BannerView.shouldShowAds(prefsWrapper)) {
            AdRegistration.getInstance("YOUR_AMAZON_APP_KEY", this)
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.MOPUB)
            AdRegistration.enableTesting(false)
        }

        bannerView = findViewById(R.id.bannerView)
        drawerLayout = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.navigationView)

        drawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name)
        drawerToggle.isDrawerIndicatorEnabled = true
        // The toggle doubles as the drawer listener, which keeps the hamburger icon in sync with
        // the drawer state.
        drawerLayout.setDrawerListener(drawerToggle)

        navigationView.setNavigationItemSelectedListener(navItemListener)

        val preferences = getSharedPreferences("PREFS", Context.MODE_PRIVATE)
        val localVersion = preferences.getInt("local_version2", 0)
        // The default is 0, so this also runs on a fresh install where local_version2 was never
        // written; it passes an empty operation list.
        if (localVersion != 1) {
            LocalService.applyOperations(this, null, -1, ArrayList<ContentProviderOperation>(), false)
        }

        // A launch carrying extra_sync asks for a sync; onNewIntent repeats this for intents
        // delivered to an existing instance.
        if (intent.getBooleanExtra("extra_sync", false)) {
            SyncAdapter.requestSync(this, true, true)
        }

        AlarmService.sendAlarm(this)

        analytics = FirebaseAnalytics.getInstance(this)
        // Recorded as the string "true" or "false".
        analytics?.setUserProperty("pro", prefsWrapper.isProVersion.toString())

        // A build signed with test keys or a known su binary counts as rooted
        val buildTags = Build.TAGS
        val isRooted = if (buildTags != null && buildTags.contains("test-keys")) {
            true
        } else {
            val suPaths = arrayOf(
                "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
                "/data/local/su", "/su/bin/su"
            )
            // any stops at the first path that exists.
            suPaths.any { File(it).exists() }
        }
        analytics?.setUserProperty("is_device_rooted", isRooted.toString())

        // The license policy caches responses through a cipher keyed by the license salt, the
        // package name and the device's ANDROID_ID, so stored results only read back on the same
        // device and package.
        val obfuscator = AESObfuscator(
            LicenseKeys.SALT,
            packageName,
            Settings.Secure.getString(contentResolver, "android_id")
        )
        val policy = ServerManagedPolicy(applicationContext, obfuscator)

        // The stored key has three characters swapped out; put the real ones back
        val encodedKey =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAse9F0D8Tfp11IfRzaGEoSwiQmwPFWY3S5CGdNAX1PiiSqCsY7eqw10zKhZb4voDg1hC9yVOfw+4x8q2HgDM7gI6m7SY1uDLnA375Y8DfTW2JT/7Z6/uiPWq29q94QngGsHwV8GfTbgDy6kg4mJQABXpNCjvuqddoysA3+oQ+a+xJf8M+2NZRv+XRDsz+jbMm8j5Z3vcomQLV82fp7x09V+sjbrNLE+B29AfHdYJrKteAHpu605FX9hLQgh64bHGawgGirh5fNS3WZqCgNPhy5kSxqpzme4S/EspcP2+ZMOvYCYtqwmMB/LXHPsa6g7jgtvRpwqh2dyaXBumWBgRhUwIDAQAB"
        val keyChars = encodedKey.toCharArray()
        val keyBuilder = StringBuilder()
        // Indices are tested against positions in the original string, so positions 3, 5 and 11
        // receive KEY_PARTS[2], [1] and [0], and every other character is copied as it is.
        for (i in keyChars.indices) {
            when (i) {
                11 -> keyBuilder.append(LicenseKeys.KEY_PARTS[0])
                5 -> keyBuilder.append(LicenseKeys.KEY_PARTS[1])
                3 -> keyBuilder.append(LicenseKeys.KEY_PARTS[2])
                else -> keyBuilder.append(keyChars[i])
            }
        }

        licenseChecker = LicenseChecker(applicationContext, policy, keyBuilder.toString())
        billingManager = BillingHelper.getInstance(this)

        // Needs licenseChecker, billingManager, signatureHash and timestamp, so it has to run
        // after everything above.
        initLicenseCheck()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        // searchView stays null if the item is missing or its action view is not an AppCompat
        // SearchView; onPrepareOptionsMenu uses it null-safely.
        searchView = menu.findItem(R.id.menu_main_search)?.actionView as? SearchView
        return true
    }

    override fun onDestroy() {
        MoPub.onDestroy(this)
        // The references are cleared so that late callbacks reaching activity.billingManager?.
        // find null and do nothing.
        billingManager?.dispose()
        billingManager = null
        licenseChecker?.onDestroy()
        licenseChecker = null
        bannerView.destroyAdView()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        AlarmService.sendAlarm(this)
        // Re-creates the list for the stored tab; tab 1 keeps its current fragment, and a value
        // outside 0..3 changes nothing.
        when (prefsWrapper.getMainTab()) {
            0 -> showRemindersFragment() // reminders
            1 -> Unit // calendar view does not change
            2 -> showBdaysFragment() // bdays
            3 -> showCompletedFragment() // completed
        }
        if (intent.getBooleanExtra("extra_sync", false)) {
            SyncAdapter.requestSync(this, true, true)
        }
        bannerView.refreshVisibility(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The drawer toggle gets the first chance, so the home button opens or closes the drawer
        // before the menu ids are checked.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true
        }
        when (item.itemId) {
            R.id.menu_main_add_reminder -> {
                analytics?.logEvent("ADD_RMNDR_MAIN", Bundle.EMPTY)
                BZDetailsActivity.Launcher.launch(this, null, BZDetailsActivity.Launcher.createDefault(this))
                return true
            }
            R.id.menu_main_add_bday -> {
                analytics?.logEvent("ADD_BDAY_MAIN", Bundle.EMPTY)
                BDayDetailsActivity.launch(this, null, BDayDetailsActivity.createBirthdayBzzz(this, TimeWrapper()))
                return true
            }
            R.id.menu_main_send_log -> {
                startActivity(Intent(this, SendLogActivity::class.java))
                return true
            }
            R.id.menu_main_send_reminder -> {
                analytics?.logEvent("SEND_RMNDR_MAIN_MENU", Bundle.EMPTY)
                BZDetailsActivity.Launcher.launchWithDescription(this, null, null)
                return true
            }
            R.id.menu_main_sync -> {
                SyncAdapter.requestSync(this, true, true)
                return true
            }
            R.id.menu_main_import -> {
                startActivity(Intent(this, MainImportActivity::class.java))
                return true
            }
            R.id.menu_main_go_pro -> {
                GoProActivity.startGoProActivity(this, 2)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        MoPub.onPause(this)
        // The page is read only while the calendar tab is current; otherwise the last saved
        // position is kept.
        if (currentTab == 1) {
            (supportFragmentManager.findFragmentById(R.id.fragment_content) as? CalendarFragment)?.let {
                savedCalendarPosition = it.calendarView.position
            }
        }
        // Pairs with the registerReceiver in onResume.
        unregisterReceiver(refreshReceiver)
        // Cancels only the task started by the latest initLicenseCheck call.
        hashTask?.cancel(true)
        // A drawer switch still waiting would commit after the state is saved; its tab is stored
        // instead, and onResume posts it.
        handler.removeCallbacksAndMessages(null)
        // Saves the in-memory tab even if its switch was pending and has just been removed above.
        prefsWrapper.setMainTab(currentTab)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        drawerToggle.syncState()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val fastScroll = menu.findItem(R.id.menu_main_fast_scroll)
        // Reads the stored tab, not currentTab, so the menu follows the tab NavHandler last
        // committed.
        val tab = prefsWrapper.getMainTab()
        val isSmallWidth = resources.getBoolean(R.bool.screen_is_narrow)

        // On a narrow screen with tab 2: import, sync and search are shown, add-reminder is shown
        // and add-birthday is hidden.
        fastScroll?.isVisible = (tab == 1)

        menu.findItem(R.id.menu_main_import)?.isVisible = (tab == 2)
        menu.findItem(R.id.menu_main_delete_all)?.isVisible = (tab == 3)
        menu.findItem(R.id.menu_main_auto_delete)?.isVisible = (tab == 3)

        // Tab 3 hides sync and instead shows delete-all and auto-delete, as the two lines above
        // set.
        menu.findItem(R.id.menu_main_sync)?.isVisible = (tab != 3)
        menu.findItem(R.id.menu_main_search)?.isVisible = (tab == 0 || tab == 2)

        val addReminder = menu.findItem(R.id.menu_main_add_reminder)
        val addBday = menu.findItem(R.id.menu_main_add_bday)
        val addGeneric = menu.findItem(R.id.menu_main_add)

        // On wide screens tabs 0 to 2 show both add actions; on narrow ones tabs 0 and 1 hide
        // add-reminder, presumably left to the FAB, and tab 2 hides add-birthday instead.
        when (tab) {
            0 -> { // reminders
                addBday?.isVisible = true
                addReminder?.isVisible = !isSmallWidth
            }
            1 -> { // calendar
                addBday?.isVisible = true
                addReminder?.isVisible = !isSmallWidth
            }
            2 -> { // bdays
                addBday?.isVisible = !isSmallWidth
                addReminder?.isVisible = true
            }
            3 -> { // completed
                addReminder?.isVisible = false
                addBday?.isVisible = false
                addGeneric?.isVisible = false
            }
        }

        // The go-pro entry is shown only to users without the pro version.
        val likeUs = menu.findItem(R.id.menu_main_go_pro)
        likeUs?.isVisible = !prefsWrapper.isProVersion

        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_content)
        // Search input and close events go to the current fragment when it implements the
        // listener; otherwise null is passed and any earlier listener is dropped.
        searchView?.setOnQueryTextListener(currentFragment as? SearchView.OnQueryTextListener)
        searchView?.setOnCloseListener(currentFragment as? SearchView.OnCloseListener)

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        MoPub.onResume(this)

        val menuItemId: Int
        // Any stored value outside 0..3 falls back to the reminders item.
        when (prefsWrapper.getMainTab()) {
            0 -> menuItemId = R.id.navigation_tab_reminders
            1 -> menuItemId = R.id.navigation_tab_calendar
            2 -> menuItemId = R.id.navigation_tab_bdays
            3 -> menuItemId = R.id.navigation_tab_completed
            else -> menuItemId = R.id.navigation_tab_reminders
        }

        // animate = true means zero delay, so the stored tab's fragment is posted to show right
        // after resume.
        selectNavigationItem(menuItemId, true)
        invalidateOptionsMenu()
        // onFabClick fades the FAB out as the editor opens; it comes back with the screen
        findViewById<View>(R.id.fab1)?.visibility = View.VISIBLE

        PlaybackService.requestStop(this)

        // Purchase-update broadcasts trigger RefreshReceiver, which re-runs initLicenseCheck; the
        // receiver is active only between onResume and onPause.
        val filter = IntentFilter("com.android.vending.billing.PURCHASES_UPDATED")
        registerReceiver(refreshReceiver, filter)

        bannerView.refreshVisibility(false)
    }

    override fun onPageChanged(page: Int) {
        // pass
    }

    fun onFabClick(sender: View) {
        // Tabs 0 and 1 open the reminder editor and tab 2 the birthday editor; tab 3 does nothing.
        when (prefsWrapper.getMainTab()) {
            0, 1 -> {
                analytics?.logEvent("ADD_RMNDR_MAIN", Bundle.EMPTY)
                BZDetailsActivity.Launcher.launch(this, sender, BZDetailsActivity.Launcher.createDefault(this))
                // Fades the FAB over 200 ms; HideAnimatorListener then sets it GONE and restores
                // full alpha, so the VISIBLE set in onResume brings it back fully opaque.
                sender.animate().alpha(0f).setInterpolator(AccelerateInterpolator()
                ).setListener(HideAnimatorListener(sender)
                ).setDuration(200).start()
            }
            2 -> {
                analytics?.logEvent("ADD_BDAY_MAIN", Bundle.EMPTY)
                BDayDetailsActivity.launch(this, sender, BDayDetailsActivity.createBirthdayBzzz(this, TimeWrapper()))
            }
        }
    }

    fun onSendClick(sender: View) {
        var eventName = "SEND_RMNDR_NAVIGATION"
        // Keeps the event name to at most 32 characters.
        if (eventName.length >= 32) {
            eventName = eventName.substring(0, 32)
        }
        analytics?.logEvent(eventName, Bundle.EMPTY)
        drawerLayout.closeDrawer(navigationView, true)
        // The editor opens 600 ms later, after the drawer has started closing; OpenDetailsRunnable
        // skips the launch if the activity is gone by then.
        drawerLayout.postDelayed(OpenDetailsRunnable(this), 600)
    }

    fun onSettingsClick(sender: View) {
        startActivity(Intent(this, SettingsActivity::class.java))
        drawerLayout.closeDrawer(navigationView, true)
    }

    override fun onStart() {
        super.onStart()

        if (BannerView.shouldShowAds(prefsWrapper)) {
            // If MoPub is already up, the banner refreshes at once; otherwise SdkInitListener
            // refreshes it when initialization ends.
            if (MoPub.isSdkInitialized()) {
                bannerView.refreshVisibility(true)
            } else {
                val sdkConfiguration = SdkConfiguration.Builder("YOUR_MOPUB_AD_UNIT_ID").build()
                MoPub.initializeSdk(this, sdkConfiguration, SdkInitListener(this))
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops pending APS banner requests while the screen is not visible.
        bannerView.stopApsRequest()
        MoPub.onStop(this)
    }

    fun onTranslateClick(sender: View) {
        // Request code 1 brings the result back to onActivityResult, which shows the thank-you
        // dialog on RESULT_OK.
        startActivityForResult(Intent(this, HelpUsTranslateActivity::class.java), 1)
        drawerLayout.closeDrawer(navigationView, true)
    }

    fun selectNavigationItem(id: Int, animate: Boolean = false) {
        // Unknown ids count as tab 0, the same fallback NavHandler uses.
        when(id) {
            R.id.navigation_tab_bdays -> currentTab = 2
            R.id.navigation_tab_calendar -> currentTab = 1
            R.id.navigation_tab_completed -> currentTab = 3
            else -> currentTab = 0
        }
        // Drops any switch still pending, so quick repeated picks commit only the last one.
        handler.removeCallbacksAndMessages(null)
        // The message's what is the menu item id. A drawer tap uses the default 500 ms delay,
        // which gives closeDrawer time to animate before the fragment is replaced; onResume passes
        // true for no delay.
        handler.sendEmptyMessageDelayed(id, if (animate) 0 else 500)
        navigationView.setCheckedItem(id)
        drawerLayout.closeDrawer(navigationView, true)
    }

    internal fun initLicenseCheck() {
        // A package name without "pro" goes through the billing inventory query; one containing
        // "pro" goes through the license checker.
        if (!packageName.contains("pro")) {
            billingManager?.queryInventory(purchaseCallback)
        } else {
            licenseChecker?.checkAccess(purchaseListener)
        }
        // A new SignatureTask is made on every call and replaces the previous reference.
        hashTask = SignatureTask(this, taskCallback)
        hashTask?.execute(signatureHash, timestamp)
    }

    /**
     * The three list screens differ only in extra_type: 4 for birthdays, 2 for completed and 3 for
     * reminders; all ask for sections.
     */
    internal fun showBdaysFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        val fragment = BZListFragment()
        val args = Bundle()
        // Uses commit, not commitAllowingStateLoss, so callers must run before state is saved.
        args.putInt("extra_type", 4)
        args.putBoolean("extra_need_sections", true)
        fragment.arguments = args
        transaction.replace(
            R.id.fragment_content,
            fragment
        )
        transaction.commit()
    }

    internal fun showCompletedFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        val fragment = BZListFragment()
        val args = Bundle()
        args.putInt("extra_type", 2)
        args.putBoolean("extra_need_sections", true)
        fragment.arguments = args
        transaction.replace(
            R.id.fragment_content,
            fragment
        )
        transaction.commit()
    }

    internal fun showRemindersFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        val fragment = BZListFragment()
        val args = Bundle()
        args.putInt("extra_type", 3)
        args.putBoolean("extra_need_sections", true)
        fragment.arguments = args
        transaction.replace(
            R.id.fragment_content,
            fragment
        )
        transaction.commit()
    }

    /**
     * Both cancel and end hide the view and reset alpha to 1, so a cancelled fade never leaves the
     * view half transparent.
     */
    class HideAnimatorListener(private val view: View) : Animator.AnimatorListener {
        override fun onAnimationCancel(animation: Animator) {
            view.visibility = View.GONE
            ViewCompat.setAlpha(view, 1f)
        }

        override fun onAnimationEnd(animation: Animator) {
            view.visibility = View.GONE
            ViewCompat.setAlpha(view, 1f)
        }

        override fun onAnimationRepeat(animation: Animator) {
            // nop
        }

        override fun onAnimationStart(animation: Animator) {
            // nop
        }
    }

    /**
     * Does the actual tab switch for selectNavigationItem and onResume.
     */
    class NavHandler(activity: MainActivity) : Handler() {
        private val activityRef = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            // Returns quietly if the activity has already been collected.
            val activity: MainActivity = activityRef.get() ?: return
            activity.invalidateOptionsMenu()
            // Each branch replaces the fragment, stores the tab index that onPause and
            // onPrepareOptionsMenu read, and sets the matching title.
            when (msg.what) {
                R.id.navigation_tab_reminders -> {
                    activity.showRemindersFragment()
                    activity.prefsWrapper.setMainTab(0)
                    activity.supportActionBar?.setTitle(R.string.nav_my_reminders)
                }
                R.id.navigation_tab_bdays -> {
                    activity.showBdaysFragment()
                    activity.prefsWrapper.setMainTab(2)
                    activity.supportActionBar?.setTitle(R.string.nav_bdays)
                }
                R.id.navigation_tab_calendar -> {
                    val transaction = activity.supportFragmentManager.beginTransaction()
                    val fragment = CalendarFragment()
                    val args = Bundle()
                    // Restores the page saved in onPause; it is 0 until the calendar has been left
                    // once.
                    args.putInt("extra_position", activity.savedCalendarPosition)
                    fragment.arguments = args
                    transaction.replace(
                        R.id.fragment_content,
                        fragment
                    )
                    transaction.commit()
                    activity.prefsWrapper.setMainTab(1)
                    activity.supportActionBar?.setTitle(R.string.calendar)
                }
                R.id.navigation_tab_completed -> {
                    activity.showCompletedFragment()
                    activity.prefsWrapper.setMainTab(3)
                    activity.supportActionBar?.setTitle(R.string.nav_completed)
                }
                else -> {
                    // Any unexpected id falls back to the reminders tab, stored as 0.
                    activity.showRemindersFragment()
                    activity.prefsWrapper.setMainTab(0)
                    activity.supportActionBar?.setTitle(R.string.nav_my_reminders)
                }
            }
        }
    }

    class NavItemListener(activity: MainActivity) : NavigationView.OnNavigationItemSelectedListener {
        private val activityRef = WeakReference(activity)
        /**
         * Returns true so the drawer marks the item checked; returns false if the activity is
         * gone.
         */
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            val activity: MainActivity = activityRef.get() ?: return false
            activity.selectNavigationItem(item.itemId)
            return true
        }
    }

    class OpenDetailsRunnable(activity: Activity) : Runnable {
        private val activityRef = WeakReference(activity)
        override fun run() {
            // Holds the activity weakly so the 600 ms delay cannot keep it alive.
            val activity: Activity = activityRef.get() ?: return
            BZDetailsActivity.Launcher.launchWithDescription(activity, null, null)
        }
    }

    class PurchaseCallback(activity: MainActivity) : BillingHelper.ResultListener {
        private val activityRef = WeakReference(activity)
        override fun onResult(result: BillingResult) {
            // Only a successful inventory query goes on to check purchases; a failure changes
            // nothing.
            if (result.isSuccess) {
                val activity = activityRef.get() ?: return
                activity.billingManager?.checkPurchase(activity.adsStatusCallback)
            }
        }
    }

    class TaskCallback(activity: MainActivity) : SignatureTask.SignatureCallback {

        /**
         * On click it dismisses the dialog, opens the app's store page in a browser or store app
         * unless skipStore is set, and then finishes the activity in either case.
         */
        class StoreRedirectListener(private val skipStore: Boolean,
                                    private val activity: MainActivity) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
                if (!skipStore) {
                    activity.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=com.cytatro")))
                }
                activity.finish()
            }
        }

        private val activityRef = WeakReference(activity)
        override fun onResult(result: Boolean) {
        }
    }

    class AdsStatusCallback(activity: MainActivity) : BillingHelper.StatusListener {
        private val activityRef = WeakReference(activity)
        override fun onPurchaseChecked(result: BillingResult, inventory: Inventory?) {
            // A failed check leaves the stored flag as it was.
            if (!result.isFailure) {
                // Any one of the four block_ads SKUs is enough to block ads; a null inventory or
                // purchase map leaves isBlocked false, which is then stored.
                var isBlocked = false
                if (inventory?.purchases?.containsKey("block_ads") == true) {
                    isBlocked = true
                }
                if (inventory?.purchases?.containsKey("block_ads_discount_25") == true) {
                    isBlocked = true
                }
                if (inventory?.purchases?.containsKey("block_ads_discount_50") == true) {
                    isBlocked = true
                }
                if (inventory?.purchases?.containsKey("block_ads_discount_75") == true) {
                    isBlocked = true
                }
                // If the activity is gone, the flag is not written.
                val activity = activityRef.get() ?: return
                activity.prefsWrapper.setAdsBlocked(isBlocked)
            }
        }
    }

    class SdkInitListener(activity: MainActivity) : SdkInitializationListener {
        private val activityRef = WeakReference(activity)
        override fun onInitializationFinished() {
            val activity: MainActivity = activityRef.get() ?: return
            val personalInformationManager = MoPub.getPersonalInformationManager()
            // Consent is handled only where GDPR applies: either the consent dialog is loaded, or
            // the consent status already known is applied.
            if (personalInformationManager?.gdprApplies() == true) {
                AdRegistration.setCMPFlavor(AdRegistration.CMPFlavor.MOPUB_CMP)
                if (personalInformationManager.shouldShowConsentDialog()) {
                    personalInformationManager.loadConsentDialog(
                        ConsentUtils.ConsentDialogCallback())
                } else {
                    ConsentUtils.applyConsentStatus(
                        personalInformationManager.personalInfoConsentStatus)
                }
            }
            // Refreshes the banner whether or not consent handling ran.
            activity.bannerView.refreshVisibility()
        }
    }

    class RefreshReceiver(activity: MainActivity) : BroadcastReceiver() {
        private val activityRef = WeakReference(activity)
        override fun onReceive(context: Context, intent: Intent) {
            val activity = activityRef.get() ?: return
            // A purchase update reruns the billing or license check and starts a new signature
            // task.
            activity.initLicenseCheck()
        }
    }
}
