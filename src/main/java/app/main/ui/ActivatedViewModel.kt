/*
 * Database work runs on a single-thread executor, so saves and loads run one at a time, in the
 * order they are queued, off the main thread. Results come back through LiveData, either posted
 * from the executor or set through a main-looper handler. The screen observes the Resource-wrapped
 * events as one-shot signals and observes the two lists directly. The receiver registered in init
 * and the executor are released in onCleared; release stops only the timer.
 */
package app.main.ui

import android.app.Application
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.date.DateUtils
import app.date.Prefs
import app.main.anim.InterruptingAnimatorListener
import com.app.util.Resource
import com.cytatro.io.model.Bzzz
import com.cytatro.service.AlarmService
import com.cytatro.service.LocalService
import com.cytatro.service.PlaybackService
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The ringing screen's state: the reminders going off (BZZZING), muting, the inactivity timer and
 * what done and snooze do to the reminders. Saves go through LocalService; the reschedule that
 * follows ends with AlarmService.ACTION_RESCHEDULED, which reloads the list.
 */
class ActivatedViewModel(application: Application) : AndroidViewModel(application) {

    class SnoozedReminder(val reminder: Bzzz)

    val settings = Prefs.Settings2(application)
    val config: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    val keyguardManager = application.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Read from settings on each access, so a purchase made while the screen is open counts at
     * once.
     */
    val goProSuppressed: Boolean get() = settings.isProVersion
    /**
     * Set by interstitialListener once an ad has been shown.
     */
    var interstitialShown = false

    val finishEvent = MutableLiveData<Resource<Unit>>()
    val dismissEvent = MutableLiveData<Resource<Unit>>()
    val reloadEvent = MutableLiveData<Resource<Unit>>()
    val closeEvent = MutableLiveData<Resource<Unit>>()
    val openMainEvent = MutableLiveData<Resource<Unit>>()
    val snoozeDialogEvent = MutableLiveData<Resource<List<Bzzz>>>()
    val reminderDialogEvent = MutableLiveData<Resource<Bzzz>>()
    val reminderDisabledEvent = MutableLiveData<Resource<Bzzz>>()
    val reminderDoneEvent = MutableLiveData<Resource<Bzzz>>()
    val reminderSnoozedEvent = MutableLiveData<Resource<SnoozedReminder>>()
    val startActivityEvent = MutableLiveData<Resource<Intent>>()
    val interstitialKeywords = MutableLiveData<Resource<String>>()
    /**
     * The only value sent here is 0, when a swipe mutes.
     */
    val muteState = MutableLiveData<Resource<Int>>()
    /**
     * Pager position and offset while scrolling; for example, dragging from the middle page toward
     * the right one gives position 1 with an offset rising from 0 toward 1.
     */
    val pageScroll = MutableLiveData<Resource<Pair<Int, Float>>>()
    val summaryReminders = MutableLiveData<List<Bzzz>>()
    val activatedReminders = MutableLiveData<List<Bzzz>>()

    val muteCardFadeListener = InterruptingAnimatorListener()

    /** Three blank pages: the screen starts on the middle one, and swiping to either side mutes. */
    val mutePagerAdapter = object : PagerAdapter() {
        override fun getCount() = 3

        // Each page's object is its own view, so identity is the match.
        override fun isViewFromObject(view: View, item: Any) = view === item

        override fun instantiateItem(container: ViewGroup, position: Int): Any =
                View(container.context).also { container.addView(it) }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }
    }

    val mutePageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            pageScroll.value = Resource(Pair(position, positionOffset))
        }

        override fun onPageSelected(position: Int) {
            // Settling on page 0 or 2 stops playback; coming back to page 1 does not restart it.
            if (position != 1) {
                PlaybackService.requestStop(getApplication())
                muteState.value = Resource(0)
            }
        }
    }

    val interstitialListener = object : MoPubInterstitial.InterstitialAdListener {
        override fun onInterstitialLoaded(interstitial: MoPubInterstitial) {}
        override fun onInterstitialFailed(interstitial: MoPubInterstitial, errorCode: MoPubErrorCode) {}
        override fun onInterstitialShown(interstitial: MoPubInterstitial) {
            interstitialShown = true
        }
        override fun onInterstitialClicked(interstitial: MoPubInterstitial) {}
        override fun onInterstitialDismissed(interstitial: MoPubInterstitial) {}
    }

    /** Reloads the list when a reminder was completed or the alarms were rescheduled. */
    val notificationCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            reloadEvent.value = Resource(Unit)
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private val timeout = Runnable { finishEvent.value = Resource(Unit) }

    init {
        val filter = IntentFilter(AlarmService.ACTION_RESCHEDULED)
        // From Android 13 an export flag must be given, and RECEIVER_NOT_EXPORTED keeps other
        // apps' broadcasts from reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(notificationCompleteReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            application.registerReceiver(notificationCompleteReceiver, filter)
        }
    }

    /** The reminders going off, earliest first. */
    fun load(): List<Bzzz> = LocalService.queryBzzzs(getApplication(), "status=?", arrayOf("BZZZING"), "date_bzzz")

    /** Loads the reminders into the summary (true) or into the rows (false). */
    fun refresh(summary: Boolean) {
        // Queued behind any pending save, so the list includes done or snooze calls made earlier.
        executor.execute {
            val list = load()
            // postValue is needed off the main thread; if two loads post before the main thread
            // runs, only the later list is delivered.
            if (summary) summaryReminders.postValue(list) else activatedReminders.postValue(list)
        }
    }

    /** The screen closes itself once the ringing time has passed with no touch. */
    fun resetTimer() {
        handler.removeCallbacks(timeout)
        // getDuration is taken as seconds, so 60 gives 60,000 ms. Removing the old callback first
        // keeps one pending timeout, so each touch restarts the count.
        handler.postDelayed(timeout, settings.getDuration() * 1000L)
    }

    fun onAllDismissed() {
        dismissEvent.value = Resource(Unit)
    }

    fun onCloseClick() {
        closeEvent.value = Resource(Unit)
    }

    fun onMoreClick() {
        // Before the first load finishes, the dialog gets an empty list.
        snoozeDialogEvent.value = Resource(activatedReminders.value ?: emptyList())
    }

    fun onSummaryClick() {
        openMainEvent.value = Resource(Unit)
    }

    /** Completes the reminder; AlarmService moves a repeating one on to its next date. */
    fun done(reminder: Bzzz) {
        // Sent at once, so the row can be disabled before the save finishes.
        reminderDisabledEvent.value = Resource(reminder)
        executor.execute {
            reminder.status = "DISMISSED"
            reminder.synced = false
            // The reminder is saved as DISMISSED and not synced; the done event goes out on the
            // main thread only after this save returns.
            LocalService.updateBzzzs(getApplication(), null, -1, listOf(reminder))
            handler.post { reminderDoneEvent.value = Resource(reminder) }
        }
    }

    fun snooze(minutes: Int, reminders: List<Bzzz>) {
        // Minutes become milliseconds; for example, 10 gives 600,000.
        executor.execute { snoozeBy(reminders, minutes * 60000L) }
    }

    /** Runs on the executor: snoozes the reminders by millis from now and takes their rows away. */
    fun snoozeBy(reminders: List<Bzzz>, millis: Long) {
        for (reminder in reminders) reminder.synced = false
        DateUtils.snoozeAlarmsByMillis(getApplication(), reminders, millis, null)
        // Values can only be set on the main thread. Each setValue in this loop reaches an active
        // observer in turn, one event per reminder.
        handler.post {
            for (reminder in reminders) reminderSnoozedEvent.value = Resource(SnoozedReminder(reminder))
        }
    }

    fun release() {
        // Stops only the timer; the receiver and executor stay until onCleared.
        handler.removeCallbacks(timeout)
    }

    override fun onCleared() {
        // Undoes the registration from init; after shutdown the executor finishes its queued tasks
        // but accepts no new ones.
        getApplication<Application>().unregisterReceiver(notificationCompleteReceiver)
        executor.shutdown()
    }
}
