/*
 * Runs the full-screen alarm screen that shows due reminders over the lock screen and lets the
 * user mute, complete, snooze or dismiss them. The activity binds its views to ActivatedViewModel
 * and a shared snooze view model, then reacts to their one-shot events and live lists: it rebuilds
 * the reminder rows, animates their entrance and removal, opens dialogs and finishes the screen.
 * The companion holds a process-wide wake lock and the static helpers that find a reminder's row
 * by its id tag and run its dismiss animation. Interstitial ads are requested on creation and on
 * each new intent, and shown on close only when ready.
 */
package com.cytatro.ux

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.app.NotificationManagerCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.main.anim.InterruptingAnimatorListener
import com.cytatro.databinding.ActivityMainActivatedBinding
import com.cytatro.io.model.Bzzz
import app.main.ui.ActivatedViewModel
import app.main.ui.CustomTimeSnoozeTask
import app.main.ui.DateSnoozeTask
import app.main.ui.MorningSnoozeTask
import app.main.ui.InterstitialBidCallback
import app.main.ui.ReloadTask
import app.main.ui.ReminderDismissedHandler
import app.main.ui.LunchSnoozeTask
import app.main.ui.EveningSnoozeTask
import app.main.ui.getSnoozeTime
import com.app.ui.base.BaseActivity
import app.main.ui.dialog.DateTimePickerDialog
import app.main.ui.dialog.RemindersDialog
import app.main.ui.dialog.SnoozeOptionsDialog
import app.date.DateUtils
import com.app.util.EventObserver
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.MRAIDPolicy
import com.cytatro.pro.R
import com.cytatro.service.AlarmService
import com.cytatro.ui.banner.BannerView
import com.cytatro.ux.settings.GoProActivity
import com.cytatro.ux.settings.SettingsSnoozeActivity
import com.mopub.common.MoPub
import com.mopub.mobileads.MoPubInterstitial
import java.util.Calendar

class MainActivatedActivity : BaseActivity() {

    /**
     * Holds state and helpers shared by every instance; the helpers take the activity as a
     * parameter so they can reach its private binding.
     */
    companion object {

        val TAG = MainActivatedActivity::class.java.simpleName

        val lock = Any()

        /**
         * Volatile so the unsynchronized first null check sees a lock created by another thread.
         */
        @Volatile
        var wakeLock: PowerManager.WakeLock? = null

        /**
         * Creates the lock lazily with double-checked locking: the outer check skips
         * synchronization once it exists, and the inner check stops two threads that both passed
         * the outer check from each creating one. Reference counting means each acquire must be
         * matched by its own release.
         */
        fun acquireWakeLock(context: Context): PowerManager.WakeLock? {
            if (wakeLock == null) {
                synchronized(lock) {
                    if (wakeLock == null) {
                        wakeLock = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)
                            .apply { setReferenceCounted(true) }
                    }
                }
            }
            return wakeLock
        }

        /**
         * Returns the row whose tag equals the reminder's id, or null when the data, its id or a
         * matching row is missing. Only Long tags can match, so the trailing spacer row, tagged
         * with the Int 0, is never returned.
         */
        fun findReminderView(activity: MainActivatedActivity, snoozeData: Bzzz?): View? {
            snoozeData?.id?.let { id ->
                activity.binding.linearLayout.let {
                    val count = it.childCount
                    // The range includes count itself; getChildAt returns null for that index, so
                    // the safe call skips it.
                    for (index in 0..count) {
                        activity.binding.linearLayout.getChildAt(index)?.let {
                            val itemId = it.tag
                            if (itemId is Long && id == itemId) {
                                return it
                            }
                        }
                    }
                }
            }
            return null
        }

        /**
         * A null view means every row is dismissed together; a non-null view gets the animation
         * for the given mode, and its listener's event runs ReminderDismissedHandler for that row.
         * Callers pass the result of findReminderView, so an unmatched reminder falls into the
         * dismiss-all branch.
         */
        fun animateDismiss(activity: MainActivatedActivity, view: View?, mode: DismissMode) {
            if (view === null) {
                activity.binding.linearLayout.let {
                    val count = it.childCount
                    if (count > 0) {
                        // One listener is shared by every child's fade, including the spacer row,
                        // and its event triggers onAllDismissed.
                        val listener = InterruptingAnimatorListener()
                        listener.liveData.observe(activity, EventObserver {
                            activity.getViewModel().onAllDismissed()
                        })
                        for (index in 0 until count) {
                            activity.binding.linearLayout.getChildAt(index).let {
                                activity.fadeOutView(it, listener)
                            }
                        }
                    } else {
                        // With no rows there is nothing to animate, so the dismissal is reported
                        // at once.
                        activity.getViewModel().onAllDismissed()
                    }
                }
            } else {
                val listener = InterruptingAnimatorListener()
                listener.liveData.observe(activity, EventObserver(ReminderDismissedHandler(activity, view)))
                when (mode) {
                    // Timeline: the filler grows by 13 in scale over 0–300 ms, and when its
                    // listener fires the done image appears; the row fades over 600–800 ms and its
                    // height collapses over 800–1000 ms. Only the collapse carries the dismiss
                    // listener, so the handler runs after the row has no height.
                    MainActivatedActivity.DismissMode.DONE -> {
                        val filler = view.findViewById<ImageView>(R.id.imageFiller)
                        val image = view.findViewById<ImageView>(R.id.imageDone)
                        filler.visibility = View.VISIBLE
                        val fillerDone = InterruptingAnimatorListener()
                        fillerDone.liveData.observe(activity, EventObserver { image.visibility = View.VISIBLE })
                        filler
                                .animate()
                                .scaleXBy(13f)
                                .scaleYBy(13f)
                                .setListener(fillerDone)
                                .setDuration(300)
                                .start()
                        ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f).apply {
                            interpolator = AccelerateInterpolator()
                            duration = 200
                            startDelay = 600
                        }.start()
                        // Collapses the row by rewriting its layout height each frame, so the rows
                        // below slide up instead of jumping.
                        ValueAnimator.ofInt(view.height, 0).apply {
                            interpolator = AccelerateInterpolator()
                            duration = 200
                            startDelay = 800
                            addUpdateListener { valueAnimator ->
                                view.layoutParams = view.layoutParams.apply { height = valueAnimator.animatedValue as Int }
                            }
                            addListener(listener)
                        }.start()
                    }
                    // The row fades and slides right by its own width during 0–200 ms, then
                    // collapses during 200–400 ms, which is when the dismiss listener is attached.
                    MainActivatedActivity.DismissMode.SWIPE -> {
                        ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f).apply {
                            interpolator = AccelerateInterpolator()
                            duration = 200
                        }.start()
                        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, view.width.toFloat()).apply {
                            interpolator = AccelerateInterpolator()
                            duration = 200
                        }.start()
                        ValueAnimator.ofInt(view.height, 0).apply {
                            interpolator = AccelerateInterpolator()
                            duration = 200
                            startDelay = 200
                            addUpdateListener { valueAnimator ->
                                view.layoutParams = view.layoutParams.apply { height = valueAnimator.animatedValue as Int }
                            }
                            addListener(listener)
                        }.start()
                    }
                    // Only a 200 ms fade, with the listener on that fade.
                    MainActivatedActivity.DismissMode.NONE -> {
                        activity.fadeOutView(view, listener)
                    }
                }
            }
        }

    }

    enum class DismissMode {
        DONE, SWIPE, NONE
    }

    /**
     * Assigned in onCreate by setContentView; reading it before then throws.
     */
    private lateinit var binding: ActivityMainActivatedBinding

    private val viewModel: ActivatedViewModel by viewModels()

    private val snoozeViewModel: SnoozeOptionsDialog.SharedViewModel by viewModels()

    /**
     * Resource id read from the theme's iconBirthdaySmall attribute in onCreate; it stays 0 if the
     * theme does not define it.
     */
    private var reminderIconRes: Int = 0

    private lateinit var broadcastManager: LocalBroadcastManager

    /**
     * Created only by the interstitialKeywords event and cleared in onDestroy, or in onNewIntent
     * after it has been shown.
     */
    private var interstitialAd: MoPubInterstitial? = null

    /**
     * Hides every row first so that no later row shows at full opacity while earlier ones animate,
     * then staggers the rows: the row at index i starts after (i + 1) * 150 ms, so the third row
     * starts at 450 ms. Each row fades in and rises from one measured height below into place over
     * 300 ms.
     */
    fun animateReminderEntrance() {
        binding.linearLayout.let {
            val childCount = it.childCount
            for (index in 0 until childCount) {
                it.getChildAt(index).alpha = 0f
            }
        }
        binding.linearLayout.let {
            val childCount = it.childCount
            for (index in 0 until childCount) {
                val itemView = it.getChildAt(index)

                ObjectAnimator.ofFloat(itemView, View.ALPHA, 0f, 1f).apply {
                    interpolator = AccelerateInterpolator()
                    duration = 300
                    startDelay = (index + 1) * 150L
                }.start()

                // Measure height.
                itemView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // The offset is applied at once, not when the delayed animator starts, so the row
                // sits in its start position during the delay.
                val height = itemView.measuredHeight.toFloat().also { itemView.translationY = it }
                ObjectAnimator.ofFloat(itemView, View.TRANSLATION_Y, height, 0f).apply {
                    interpolator = AccelerateInterpolator()
                    duration = 300
                    startDelay = (index + 1) * 150L
                }.start()
            }
        }
    }

    fun getBinding() = binding

    @JvmName("activatedViewModel") fun getViewModel() = viewModel

    @JvmName("sharedViewModel") fun getSnoozeViewModel() = snoozeViewModel

    /**
     * A 200 ms fade to transparent; the caller's listener decides what happens when it ends.
     */
    fun fadeOutView(view: View?, listener: Animator.AnimatorListener) {
        ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f).apply {
            interpolator = AccelerateInterpolator()
            duration = 200
            addListener(listener)
        }.start()
    }

    /**
     * True fades the card out over 250 ms and leaves hiding it to the view model's fade listener,
     * which onCreate observes to set it GONE; false hides it at once with no animation.
     */
    fun setMuteCardVisible(show: Boolean = false) {
        if (show) {
            ObjectAnimator.ofFloat(binding.muteCard, View.ALPHA, 1f, 0f).apply {
                interpolator = AccelerateInterpolator()
                duration = 250

                addListener(getViewModel().muteCardFadeListener)
            }.start()
        } else {
            binding.muteCard.visibility = View.GONE
        }
    }

    /**
     * Always makes the button visible; true also scales it up from zero on both axes over 400 ms.
     */
    fun setCloseButtonVisible(show: Boolean = false) {
        binding.closeButton.visibility = View.VISIBLE
        if (show) {
            ObjectAnimator.ofFloat(binding.closeButton, View.SCALE_X, 0f, 1f).apply {
                interpolator = AccelerateDecelerateInterpolator()
                duration = 400
            }.start()
            ObjectAnimator.ofFloat(binding.closeButton, View.SCALE_Y, 0f, 1f).apply {
                interpolator = AccelerateDecelerateInterpolator()
                duration = 400
            }.start()
        }
    }

    /**
     * Same pattern as the close button: always visible, with a 400 ms scale-in only when show is
     * true.
     */
    fun setMoreButtonVisible(show: Boolean = false) {
        binding.moreButton.visibility = View.VISIBLE
        if (show) {
            ObjectAnimator.ofFloat(binding.moreButton, View.SCALE_X, 0f, 1f).apply {
                interpolator = AccelerateDecelerateInterpolator()
                duration = 400
            }.start()
            ObjectAnimator.ofFloat(binding.moreButton, View.SCALE_Y, 0f, 1f).apply {
                interpolator = AccelerateDecelerateInterpolator()
                duration = 400
            }.start()
        }
    }

    /**
     * Reveals the reminder area and replays the staggered entrance for the rows already added.
     */
    fun showMainView() {
        binding.mainView.visibility = View.VISIBLE
        animateReminderEntrance()
    }

    /**
     * Starts a bid request only while no interstitial exists and the ad preferences allow ads.
     * Inside run, this refers to the view model, which is what InterstitialBidCallback receives.
     */
    fun loadInterstitialAd() {
        if (interstitialAd == null) {
            if (BannerView.shouldShowAds(prefsWrapper)) {
                getViewModel().run {
                    AdRegistration.getInstance("YOUR_AMAZON_APP_KEY", this@MainActivatedActivity)
                    AdRegistration.setMRAIDPolicy(MRAIDPolicy.MOPUB)
                    AdRegistration.enableTesting(false)
                    DTBAdRequest().apply {
                        setSizes(DTBAdSize.DTBInterstitialAdSize("YOUR_AMAZON_SLOT_UUID"))
                    }.loadAd(InterstitialBidCallback(this))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme has to be set before the layout is inflated and before obtainStyledAttributes
        // reads it.
        setTheme(prefsWrapper.appTheme.bzingListTheme)

        // Keeps the display on and shows the screen above the keyguard. API 27 and later use the
        // activity methods; older versions use the window flags.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true)
            setShowWhenLocked(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }

        // Repeats the double-checked creation from acquireWakeLock, using the application context.
        if (wakeLock == null) {
            synchronized(lock) {
                if (wakeLock == null) {
                    wakeLock = (applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager)
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)
                        .apply { setReferenceCounted(true) }
                }
            }
        }
        // Releases one hold if the lock is held. Because the lock is reference counted, a lock
        // that was acquired more than once stays held after this single release.
        wakeLock?.let {
            if (it.isHeld) {
                it.release()
            }
        }

        overridePendingTransition(android.R.anim.fade_in, 0)
        // From here on, binding is usable, and every observer below depends on it.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main_activated)
        binding.setModelActivated(getViewModel())
        binding.mutePagerText.isSelected = true
        binding.mutePager.adapter = getViewModel().mutePagerAdapter
        // Opens the mute pager on page 1; onNewIntent resets it to the same page.
        binding.mutePager.currentItem = 1
        binding.mutePager.addOnPageChangeListener(getViewModel().mutePageChangeListener)

        // The typed array must be recycled after reading; index 0 matches the single attribute
        // requested.
        obtainStyledAttributes(intArrayOf(R.attr.iconBirthdaySmall)).let {
            reminderIconRes = it.getResourceId(0, 0)
            it.recycle()
        }

        binding.shadow.alpha = 0f
        binding.shadow.animate().alpha(1f).setInterpolator(AccelerateDecelerateInterpolator()).setDuration(400).start()

        // Both events finish the screen with a fade-out; their payloads are ignored.
        getViewModel().finishEvent.observe(this, EventObserver { fadeMuteAndFinish(it) })
        getViewModel().dismissEvent.observe(this, EventObserver { finishWithFade(it) })
        // Resets the view model timer, then runs the reload on the view model's executor instead
        // of the main thread.
        getViewModel().reloadEvent.observe(this, EventObserver {
            getViewModel().resetTimer()
            getViewModel().executor.execute(ReloadTask(getViewModel()))
        })

        // The dialog title is the snooze string, a colon and a space, then the plural string
        // chosen by the number of reminders in the list.
        getViewModel().snoozeDialogEvent.observe(this, EventObserver {
            val count = it.size
            val tag = StringBuilder().apply {
                append(getString(R.string.snooze))
                append(":")
                append(" ")
                append(this@MainActivatedActivity.resources.getQuantityString(R.plurals.x_new_notifications, count, count))
            }.toString()
            RemindersDialog.newInstance(it, tag).show(supportFragmentManager, "0")
        })

        getViewModel().reminderDialogEvent.observe(this, EventObserver {
            RemindersDialog.newInstance(arrayListOf(it), null).show(supportFragmentManager, "0")
        })

        // Makes both action buttons of that reminder's row unclickable; nothing happens if no row
        // matches.
        getViewModel().reminderDisabledEvent.observe(this, EventObserver {
            val view = findReminderView(this, it)
            view?.findViewById<View>(R.id.text4)?.isClickable = false
            view?.findViewById<View>(R.id.text5)?.isClickable = false
        })

        // Resets the timer before animating. If the row cannot be found, animateDismiss receives
        // null and fades every row.
        getViewModel().reminderDoneEvent.observe(this, EventObserver {
            val view = findReminderView(this, it)
            getViewModel().resetTimer()
            animateDismiss(this, view, DismissMode.DONE)
        })

        getViewModel().reminderSnoozedEvent.observe(this, EventObserver {
            val view = findReminderView(this, it.reminder)
            getViewModel().resetTimer()
            animateDismiss(this, view, DismissMode.SWIPE)
        })

        getViewModel().startActivityEvent.observe(this, EventObserver { startActivity(it) })

        // Builds HTML lines of a bold, uppercased local time followed by the title, with a break
        // only between entries, so two reminders give "<b>9:00 AM</b> Call<br/><b>10:30 AM</b>
        // Meet". A null list yields empty text.
        getViewModel().summaryReminders.observe(this, Observer { list ->
            val activatedList = list ?: ArrayList()
            val builder = StringBuilder()
            for (i in 0 until activatedList.size) {
                val calendar = activatedList[i].dateBzzz
                // Zeroes the milliseconds on the calendar returned by dateBzzz before formatting.
                calendar.set(Calendar.MILLISECOND, 0)
                val text = Bzzz.getBZTitle(this, activatedList[i])
                builder.append("<b>")
                builder.append(
                    android.text.format.DateFormat.getTimeFormat(this).format(calendar.time).toUpperCase()
                )
                builder.append("</b>")
                builder.append(" ")
                builder.append(text)
                if (i < activatedList.size - 1) {
                    builder.append("<br/>")
                }
            }
            binding.summaryText.text = Html.fromHtml(builder.toString())
        })

        // Rebuilds every row from scratch on each update, tagging each row with its reminder id so
        // findReminderView can locate it later.
        getViewModel().activatedReminders.observe(this, Observer { list ->
            binding.linearLayout.removeAllViews()
            for (reminder in list ?: ArrayList()) {
                val reminderView = LayoutInflater.from(this).inflate(R.layout.list_reminder_activated, null)
                reminderView.tag = reminder.id
                val root = reminderView.findViewById<View>(R.id.root)
                val timeText = reminderView.findViewById<TextView>(R.id.text1)
                val amPmText = reminderView.findViewById<TextView>(R.id.text2)
                val labelText = reminderView.findViewById<TextView>(R.id.text3)
                val firstButton = reminderView.findViewById<View>(R.id.text4)
                val secondButton = reminderView.findViewById<View>(R.id.text5)
                val imageColor = reminderView.findViewById<ImageView>(R.id.imageColor)
                val imagePeriodic = reminderView.findViewById<ImageView>(R.id.imagePeriodic)
                // Index 0 and 1 tell ReminderClickListener which button was pressed. Index 2 is
                // the row itself, which is clickable only when the reminder has a non-empty
                // extraUri.
                firstButton.setOnClickListener(ReminderClickListener(0, this, reminder))
                secondButton.setOnClickListener(ReminderClickListener(1, this, reminder))
                root.isClickable = !reminder.extraUri.isNullOrEmpty()
                root.setOnClickListener(
                    if (!reminder.extraUri.isNullOrEmpty()) ReminderClickListener(2, this, reminder) else null
                )
                val timeWrapper = DateUtils.TimeWrapper(reminder.dateBzzz)
                timeText.text = timeWrapper.formatWith(if (prefsWrapper.is24Hour) DateUtils.twentyFourHourFormat else DateUtils.twelveHourFormat)
                amPmText.text = android.text.format.DateFormat.format("a", timeWrapper.calendar)
                amPmText.visibility = if (prefsWrapper.is24Hour) View.GONE else View.VISIBLE
                labelText.text = reminder.description
                // Any alarm value other than "ONCE" counts as periodic and shows the periodic
                // icon. For birthdays only the image changes, so a birthday with a "ONCE" alarm
                // stays hidden.
                val periodic = reminder.alarm != "ONCE"
                val birthday = reminder.dateBirth != null
                // A colorId that does not parse, or is nonzero, shows the colour line; only 0
                // hides it and keeps its space. Ids 1–5 pick a colour, and anything else,
                // including "7" or an unparsable value, gets the neutral drawable.
                val colorId = reminder.colorId.toLongOrNull()
                imageColor.visibility = if (colorId == null || colorId != 0L) View.VISIBLE else View.INVISIBLE
                imageColor.setImageResource(
                    when (colorId) {
                        1L -> R.drawable.color_line_blue
                        2L -> R.drawable.color_line_red
                        3L -> R.drawable.color_line_purple
                        4L -> R.drawable.color_line_orange
                        5L -> R.drawable.color_line_green
                        else -> R.drawable.color_line_none_light
                    }
                )
                imagePeriodic.visibility = if (periodic) View.VISIBLE else View.GONE
                if (birthday) {
                    imagePeriodic.setImageResource(reminderIconRes)
                }
                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Side margins of 16 dp converted to pixels, for example 48 px at density 3.0.
                val margin = 16f
                params.setMargins(
                    (resources.displayMetrics.density * margin).toInt(),
                    0,
                    (margin * resources.displayMetrics.density).toInt(),
                    0
                )
                binding.linearLayout.addView(reminderView, params)
            }
            // Spacer row 168 dp tall (336 px at density 2.0). Its Int tag 0 keeps findReminderView
            // from matching it, but the dismiss-all fade still includes it.
            View(this).apply {
                tag = 0
                minimumHeight = (168 * this@MainActivatedActivity.resources.displayMetrics.density).toInt()
            }.let {
                binding.linearLayout.addView(it)
            }
            animateReminderEntrance()
        })

        // Ads are treated as blocked only when the keyguard_clear_ads config flag is on and the
        // device is still locked. A ready interstitial is shown; otherwise the upgrade screen
        // opens, but only if it is not suppressed and ads are enabled. The activity finishes in
        // every case.
        getViewModel().closeEvent.observe(this, EventObserver {
            val keyguardLocked = getViewModel().config.getBoolean("keyguard_clear_ads")
                    && getViewModel().keyguardManager.isKeyguardLocked
            val ad = interstitialAd
            if (ad != null && ad.isReady && !keyguardLocked) {
                interstitialAd?.show()
            } else if (!getViewModel().goProSuppressed) {
                if (BannerView.shouldShowAds(prefsWrapper)) {
                    GoProActivity.startGoProActivity(this, 9)
                }
            }
            finish()
            overridePendingTransition(0, android.R.anim.fade_out)
            AlarmService.sendAlarm(this)
        })

        // Every event replaces the interstitial with a new one. Keywords are set only when they
        // are non-empty.
        getViewModel().interstitialKeywords.observe(this, EventObserver {
            interstitialAd = MoPubInterstitial(this, "YOUR_MOPUB_AD_UNIT_ID")
            interstitialAd?.setInterstitialAdListener(getViewModel().interstitialListener)
            if (it.isNotEmpty()) {
                interstitialAd?.setKeywords(it)
            }
            interstitialAd?.load()
        })

        getViewModel().openMainEvent.observe(this, EventObserver { MainActivity.start(this) })

        getViewModel().muteCardFadeListener.liveData.observe(this, EventObserver {
            binding.muteCard.visibility = View.GONE
        })

        // Type 0 is the unmute path: it cancels notification 1, animates the mute card away and
        // the buttons in, shows the rows and resets the timer. When the config flag and ad
        // settings allow it, it also asks the system to dismiss the keyguard on API 26 and later.
        getViewModel().muteState.observe(this, EventObserver { type ->
            if (type == 0) {
                NotificationManagerCompat.from(this)
                        .cancel(1)
                setMuteCardVisible(true)
                setCloseButtonVisible(true)
                setMoreButtonVisible(true)
                showMainView()
                getViewModel().resetTimer()
                if (getViewModel().config.getBoolean("keyguard_clear_ads")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (BannerView.shouldShowAds(prefsWrapper)) {
                            getViewModel().keyguardManager.requestDismissKeyguard(this, null)
                        }
                    }
                }
            }
        })

        // With page offset o, the pager's alpha is 2o − o² and the text's is o³, so at o = 0.5
        // they are 0.75 and 0.125, and both reach 1 at o = 1.
        getViewModel().pageScroll.observe(this, EventObserver { (_, offset) ->
            val offsetSquared = offset * offset
            binding.mutePager.alpha = 2 * offset - offsetSquared
            binding.mutePagerText.alpha = offsetSquared * offset
        })

        // Each fixed option passes its number and the selected reminders to the view model's
        // snooze.
        snoozeViewModel.snooze15.observe(this, EventObserver {
            getViewModel().snooze(15, it)
        })
        snoozeViewModel.snooze30.observe(this, EventObserver {
            getViewModel().snooze(30, it)
        })
        snoozeViewModel.snooze45.observe(this, EventObserver {
            getViewModel().snooze(45, it)
        })
        snoozeViewModel.snooze60.observe(this, EventObserver {
            getViewModel().snooze(60, it)
        })
        snoozeViewModel.morningSnooze.observe(this, EventObserver {
            getViewModel().executor.execute(MorningSnoozeTask(getViewModel(), it))
        })
        snoozeViewModel.lunchSnooze.observe(this, EventObserver {
            getViewModel().executor.execute(LunchSnoozeTask(getViewModel(), it))
        })
        snoozeViewModel.eveningSnooze.observe(this, EventObserver {
            getViewModel().executor.execute(EveningSnoozeTask(getViewModel(), it))
        })
        // Does nothing when no custom snooze time is configured in the settings.
        snoozeViewModel.customTimeSnooze.observe(this, EventObserver {
            val time = getViewModel().settings.getSnoozeTime()
            if (time != null) {
                getViewModel().executor.execute(CustomTimeSnoozeTask(getViewModel(), it, time))
            }
        })
        // Opens the picker at the current time rounded by the minMinutesRange preference.
        snoozeViewModel.pickDateSnooze.observe(this, EventObserver {
            val initTimeWrapper = DateUtils.TimeWrapper()
            initTimeWrapper.roundMinutes(prefsWrapper.minMinutesRange)
            DateTimePickerDialog.newInstance(initTimeWrapper, it).show(supportFragmentManager, "0")
        })
        snoozeViewModel.dateSnooze.observe(this, EventObserver {
            getViewModel().executor.execute(DateSnoozeTask(getViewModel(), it.reminders, it.date))
        })
        snoozeViewModel.snoozeSettings.observe(this, EventObserver {
            SettingsSnoozeActivity.start(this)
        })

        // Registered here and unregistered in onDestroy with the same receiver instance.
        broadcastManager = LocalBroadcastManager.getInstance(this)
        broadcastManager.registerReceiver(
                getViewModel().notificationCompleteReceiver,
                IntentFilter("com.cytatro.pro.action_notification_complete")
        )

        MoPub.onCreate(this)

        loadInterstitialAd()

        // Opening with the mute extra skips the mute card and shows the reminders directly,
        // without the scale and fade animations that muteState uses.
        if (intent.getBooleanExtra("com.cytatro.EXTRA_MUTE", false)) {
            NotificationManagerCompat.from(this)
                    .cancel(1)
            setMuteCardVisible()
            setCloseButtonVisible()
            setMoreButtonVisible()
            showMainView()
        }
    }

    private fun fadeMuteAndFinish(ignored: Any?) {
        finish()
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    private fun finishWithFade(ignored: Any?) {
        finish()
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    /**
     * Tears down the interstitial and releases the view model before unregistering the receiver
     * and calling super.
     */
    override fun onDestroy() {
        interstitialAd?.run {
            destroy()
            setAdViewController(null)
        }
        interstitialAd = null
        MoPub.onDestroy(this)
        getViewModel().release()
        broadcastManager.unregisterReceiver(getViewModel().notificationCompleteReceiver)
        super.onDestroy()
    }

    /**
     * Discards an interstitial that was already shown so loadInterstitialAd can request a new one.
     * Without the mute extra it restores the mute card state, resetting the alpha values that
     * pageScroll and the card fade changed, and then refreshes the reminders.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (getViewModel().interstitialShown) {
            interstitialAd?.run {
                destroy()
                setAdViewController(null)
            }
            interstitialAd = null
        }
        loadInterstitialAd()
        if (!intent.getBooleanExtra("com.cytatro.EXTRA_MUTE", false)) {
            binding.closeButton.visibility = View.GONE
            binding.mainView.visibility = View.GONE
            binding.muteCard.visibility = View.VISIBLE
            binding.mutePager.setCurrentItem(1, false)
            binding.muteCard.alpha = 1f
            binding.mutePagerText.alpha = 1f
            binding.mutePager.alpha = 1f
        }
        getViewModel().refresh(true)
        sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    }

    override fun onPause() {
        super.onPause()
        MoPub.onPause(this)
    }

    /**
     * Resets the timer and calls refresh with true and then with false on every resume, then
     * broadcasts a request to close system dialogs.
     */
    override fun onResume() {
        super.onResume()
        getViewModel().resetTimer()
        getViewModel().refresh(true)
        getViewModel().refresh(false)
        sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        MoPub.onResume(this)
    }

    /**
     * Sends the alarm service its update with both flags false each time the screen stops.
     */
    override fun onStop() {
        super.onStop()
        MoPub.onStop(this)
        AlarmService.sendAlarm(this, false, false)
    }

}
