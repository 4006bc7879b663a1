/*
 * Offers snooze choices for a list of Bzzz items in a bottom-anchored dialog and hands the chosen
 * one back to the parent list fragment. newInstance serializes the list to JSON in the arguments.
 * onCreate parses it back with the same Gson setup and builds one click listener per choice, each
 * holding that list. onCreateDialog then inflates the layout, labels the four duration rows from
 * Prefs.Settings2 and the three time-of-day rows as today or tomorrow, and wires the listeners. A
 * tap calls the matching BzzzListFragment method with the list and dismisses the dialog.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.date.DateUtils
import app.date.DateUtils.TimeWrapper
import app.date.HashUtils.CalendarAdapter
import app.date.Prefs
import app.reminder.list.BzzzListFragment
import app.util.AppUtils
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.lang.ref.WeakReference
import java.lang.reflect.Type
import java.util.Calendar
import java.util.GregorianCalendar

public class SnoozeDialogFragment : DialogFragment() {
    /**
     * Parsed from the "extra_bzzz_list" argument in onCreate and shared by every listener below.
     */
    lateinit var bzzzList : List<Bzzz>
    /**
     * Each listener is created in onCreate and attached in onCreateDialog to one row of the
     * inflated layout.
     */
    lateinit var snooze15Listener : SnoozeDialogFragment.Snooze15Listener
    lateinit var snooze30Listener : SnoozeDialogFragment.Snooze30Listener
    lateinit var snooze45Listener : SnoozeDialogFragment.Snooze45Listener
    lateinit var snooze60Listener : SnoozeDialogFragment.Snooze60Listener
    lateinit var snoozeLunchListener : SnoozeDialogFragment.SnoozeLunchListener
    lateinit var snoozeEveningListener : SnoozeDialogFragment.SnoozeEveningListener
    lateinit var snoozeMorningListener : SnoozeDialogFragment.SnoozeMorningListener
    lateinit var snoozeOtherListener : SnoozeDialogFragment.SnoozeOtherListener

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder : AlertDialog.Builder = AlertDialog.Builder(this.getActivity())
        builder.setTitle(R.string.snooze)
        // The custom view is built only while an activity is present; without one the dialog keeps
        // just its title and buttons.
        val activity : FragmentActivity? = this.getActivity()
        var params : WindowManager.LayoutParams? = null
        if(activity != null) {
            val view : View = LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_snooze, null)
            val settings : Prefs.Settings2 = Prefs.Settings2(activity)
            val snooze15Text : TextView = view.findViewById<TextView>(R.id.dialog_snooze_15min)
            // Labels come from the user's settings, not from the view ids, so the "15min" row
            // shows whatever duration snoozeMinMinutes holds.
            snooze15Text.setText(DateUtils.formatDuration(activity, settings.snoozeMinMinutes))
            snooze15Text.setOnClickListener(this.snooze15Listener)
            val snooze30Text : TextView = view.findViewById<TextView>(R.id.dialog_snooze_30min)
            snooze30Text.setText(DateUtils.formatDuration(activity, settings.snooze30Minutes))
            snooze30Text.setOnClickListener(this.snooze30Listener)
            val snooze45Text : TextView = view.findViewById<TextView>(R.id.dialog_snooze_45min)
            snooze45Text.setText(DateUtils.formatDuration(activity, settings.snooze45Minutes))
            snooze45Text.setOnClickListener(this.snooze45Listener)
            val snooze60Text : TextView = view.findViewById<TextView>(R.id.dialog_snooze_60min)
            snooze60Text.setText(DateUtils.formatDuration(activity, settings.snooze60Minutes))
            snooze60Text.setOnClickListener(this.snooze60Listener)
            // Times are stored as fractional hours. The whole part is the hour, and the fraction
            // times 60, truncated, is the minute. For example, 7.5 gives 7:30 and 18.75 gives
            // 18:45.
            val morningTimeHours : Float = settings.morningTimeHours
            val morningHour : Int = morningTimeHours.toInt()
            val morningMinute : Int = ((morningTimeHours - morningHour) * 60.0f).toInt()
            val eveningTimeHours : Float = settings.eveningTimeHours
            val eveningHour : Int = eveningTimeHours.toInt()
            val eveningMinute : Int = ((eveningTimeHours - eveningHour) * 60.0f).toInt()
            val lunchTimeHours : Float = settings.lunchTimeHours
            val lunchHour : Int = lunchTimeHours.toInt()
            val lunchMinute : Int = ((lunchTimeHours - lunchHour) * 60.0f).toInt()
            // The date part stays as today.
            val calendar : Calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, morningHour)
            calendar.set(Calendar.MINUTE, morningMinute)
            val morningTime : TimeWrapper = TimeWrapper(calendar, true)
            calendar.set(Calendar.HOUR_OF_DAY, eveningHour)
            calendar.set(Calendar.MINUTE, eveningMinute)
            val eveningTime : TimeWrapper = TimeWrapper(calendar, true)
            calendar.set(Calendar.HOUR_OF_DAY, lunchHour)
            calendar.set(Calendar.MINUTE, lunchMinute)
            val lunchTime : TimeWrapper = TimeWrapper(calendar, true)
            // Each preset shows "today" while its time is still ahead, otherwise a bold "tomorrow"
            val morningText : TextView = view.findViewById<TextView>(R.id.dialog_snooze_morning)
            val morningNow : TimeWrapper = TimeWrapper()
            // Compares minutes since midnight. The preset counts as today only when strictly
            // later, so if morningNow reads 07:30, a 07:30 morning preset already shows tomorrow.
            // The tomorrow text is wrapped in <b> tags, which Html.fromHtml renders bold.
            val morningDay : String = if (morningNow.hour * 60 + morningNow.minute < morningHour * 60 + morningMinute) this.getString(R.string.today) else AppUtils.newBuilder("<b>").append(this.getString(R.string.tomorrow)).append("</b>").toString()
            morningText.setText(Html.fromHtml(this.getString(R.string.x_at_x, morningDay, morningTime.formatCustomTime(activity))))
            morningText.setOnClickListener(this.snoozeMorningListener)
            val lunchText : TextView = view.findViewById<TextView>(R.id.dialog_snooze_lunch)
            val lunchNow : TimeWrapper = TimeWrapper()
            // Same rule for lunch: with lunch at 12.5 hours (750 minutes) and a wrapper reading
            // 12:00 (720 minutes), 720 < 750 gives today.
            val lunchDay : String = if (lunchNow.hour * 60 + lunchNow.minute < lunchHour * 60 + lunchMinute) this.getString(R.string.today) else AppUtils.newBuilder("<b>").append(this.getString(R.string.tomorrow)).append("</b>").toString()
            lunchText.setText(Html.fromHtml(this.getString(R.string.x_at_x, lunchDay, lunchTime.formatCustomTime(activity))))
            lunchText.setOnClickListener(this.snoozeLunchListener)
            val eveningText : TextView = view.findViewById<TextView>(R.id.dialog_snooze_evening)
            val eveningNow : TimeWrapper = TimeWrapper()
            // Evening uses the same strict comparison, with its own TimeWrapper for the current
            // reading.
            val eveningDay : String = if (eveningNow.hour * 60 + eveningNow.minute < eveningHour * 60 + eveningMinute) this.getString(R.string.today) else AppUtils.newBuilder("<b>").append(this.getString(R.string.tomorrow)).append("</b>").toString()
            eveningText.setText(Html.fromHtml(this.getString(R.string.x_at_x, eveningDay, eveningTime.formatCustomTime(activity))))
            eveningText.setOnClickListener(this.snoozeEveningListener)
            val otherText : TextView = view.findViewById<TextView>(R.id.dialog_snooze_other)
            // This row gets no label here, only its listener.
            otherText.setOnClickListener(this.snoozeOtherListener)
            builder.setView(view)
            params = null
        }

        // The neutral button dismisses first, then has the parent list open the snooze settings,
        // but only if the parent is a BzzzListFragment.
        builder.setNeutralButton(R.string.settings, DialogInterface.OnClickListener { dialogInterface, _ ->
            dialogInterface.dismiss()
            val listFragment : BzzzListFragment? = this.getParentFragment() as? BzzzListFragment
            if(listFragment != null) {
                listFragment.onSnoozeSettings()
            }
        })
        // The positive slot holds cancel, which only dismisses through the shared DismissListener.
        builder.setPositiveButton(R.string.cancel, DismissListener)
        val dialog : AlertDialog = builder.create()
        // Window attributes are read after create() so the gravity change moves the dialog to the
        // bottom, centered horizontally. If there is no window, params stays null and the change
        // is skipped.
        val dialogWindow : Window? = dialog.getWindow()
        if(dialogWindow != null) {
            params = dialogWindow.getAttributes()
        }

        if(params != null) {
            params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        }

        return dialog
    }

    /**
     * Runs before onCreateDialog in the fragment lifecycle, so every listener exists by the time
     * the rows are wired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args : Bundle? = this.getArguments()
        if(args != null) {
            // The TypeToken subclass keeps the generic ArrayList<Bzzz> type, so Gson builds Bzzz
            // elements rather than plain maps.
            val type : Type = BzzzListTypeToken().getType()
            // Must use the same date format and CalendarAdapter registrations as newInstance so
            // the JSON reads back. A missing key falls back to "[]", which gives an empty list.
            this.bzzzList = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").setPrettyPrinting().registerTypeAdapter(Calendar::class.java, CalendarAdapter()).registerTypeAdapter(GregorianCalendar::class.java, CalendarAdapter()).create().fromJson(args.getString("extra_bzzz_list", "[]"), type)
        }

        // Every listener receives this fragment and the same list instance.
        this.snooze15Listener = SnoozeDialogFragment.Snooze15Listener(this, this.bzzzList)
        this.snooze30Listener = SnoozeDialogFragment.Snooze30Listener(this, this.bzzzList)
        this.snooze45Listener = SnoozeDialogFragment.Snooze45Listener(this, this.bzzzList)
        this.snooze60Listener = SnoozeDialogFragment.Snooze60Listener(this, this.bzzzList)
        this.snoozeLunchListener = SnoozeDialogFragment.SnoozeLunchListener(this, this.bzzzList)
        this.snoozeEveningListener = SnoozeDialogFragment.SnoozeEveningListener(this, this.bzzzList)
        this.snoozeMorningListener = SnoozeDialogFragment.SnoozeMorningListener(this, this.bzzzList)
        this.snoozeOtherListener = SnoozeDialogFragment.SnoozeOtherListener(this, this.bzzzList)
    }

    /**
     * Handles the first duration row. The fragment is held weakly, so the listener does not keep
     * it alive. If the reference is cleared or the fragment is no longer added, a tap does
     * nothing. If the parent is not a BzzzListFragment, the dialog is still dismissed but no
     * callback runs.
     */
    class Snooze15Listener(fragment: DialogFragment, val bzzzList: List<Bzzz>) : View.OnClickListener {
        val fragmentRef : WeakReference<DialogFragment> = WeakReference(fragment)

        override fun onClick(view: View) {
            val fragment : DialogFragment? = this.fragmentRef.get()
            if(fragment != null && fragment.isAdded()) {
                val listFragment : BzzzListFragment? = fragment.getParentFragment() as? BzzzListFragment
                if(listFragment != null) {
                    listFragment.onSnooze15(this.bzzzList)
                }

                fragment.dismiss()
            }

        }
    }

    /**
     * Empty subclass that keeps the type argument available at runtime for Gson.
     */
    class BzzzListTypeToken : TypeToken<ArrayList<Bzzz>>() {
    }

    /**
     * Stateless singleton used by the cancel button.
     */
    object DismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            dialogInterface.dismiss()
        }
    }

    /**
     * Same flow as Snooze15Listener, but calls onSnooze30 for the second duration row.
     */
    class Snooze30Listener(fragment: DialogFragment, val bzzzList: List<Bzzz>) : View.OnClickListener {
        val fragmentRef : WeakReference<DialogFragment> = WeakReference(fragment)

        override fun onClick(view: View) {
            val fragment : DialogFragment? = this.fragmentRef.get()
            if(fragment != null && fragment.isAdded()) {
                val listFragment : BzzzListFragment? = fragment.getParentFragment() as? BzzzListFragment
                if(listFragment != null) {
                    listFragment.onSnooze30(this.bzzzList)
                }

                fragment.dismiss()
            }

        }
    }

    /**
     * Same flow, calling onSnooze45 for the third duration row.
     */
    class Snooze45Listener(fragment: DialogFragment, val bzzzList: List<Bzzz>) : View.OnClickListener {
        val fragmentRef : WeakReference<DialogFragment> = WeakReference(fragment)

        override fun onClick(view: View) {
            val fragment : DialogFragment? = this.fragmentRef.get()
            if(fragment != null && fragment.isAdded()) {
                val listFragment : BzzzListFragment? = fragment.getParentFragment() as? BzzzListFragment
                if(listFragment != null) {
                    listFragment.onSnooze45(this.bzzzList)
                }

                fragment.dismiss()
            }

        }
    }

    /**
     * Same flow, calling onSnooze60 for the fourth duration row.
     */
    class Snooze60Listener(fragment: DialogFragment, val bzzzList: List<Bzzz>) : View.OnClickListener {
        val fragmentRef : WeakReference<DialogFragment> = WeakReference(fragment)

        override fun onClick(view: View) {
            val fragment : DialogFragment? = this.fragmentRef.get()
            if(fragment != null && fragment.isAdded()) {
                val listFragment : BzzzListFragment? = fragment.getParentFragment() as? BzzzListFragment
                if(listFragment != null) {
                    listFragment.onSnooze60(this.bzzzList)
                }

                fragment.dismiss()
            }

        }
    }

    /**
     * Same flow, calling onSnoozeEvening for the evening preset row.
     */
    class SnoozeEveningListener(fragment: DialogFragment, val bzzzList: List<Bzzz>) : View.OnClickListener {
        val fragmentRef : WeakReference<DialogFragment> = WeakReference(fragment)

        override fun onClick(view: View) {
            val fragment : DialogFragment? = this.fragmentRef.get()
            if(fragment != null && fragment.isAdded()) {
                val listFragment : BzzzListFragment? = fragment.getParentFragment() as? BzzzListFragment
                if(listFragment != null) {
                    listFragment.onSnoozeEvening(this.bzzzList)
                }

                fragment.dismiss()
            }

        }
    }

    /**
     * Same flow, calling onSnoozeLunch for the lunch preset row.
     */
    class SnoozeLunchListener(fragment: DialogFragment, val bzzzList: List<Bzzz>) : View.OnClickListener {
        val fragmentRef : WeakReference<DialogFragment> = WeakReference(fragment)

        override fun onClick(view: View) {
            val fragment : DialogFragment? = this.fragmentRef.get()
            if(fragment != null && fragment.isAdded()) {
                val listFragment : BzzzListFragment? = fragment.getParentFragment() as? BzzzListFragment
                if(listFragment != null) {
                    listFragment.onSnoozeLunch(this.bzzzList)
                }

                fragment.dismiss()
            }

        }
    }

    /**
     * Same flow, calling onSnoozeMorning for the morning preset row.
     */
    class SnoozeMorningListener(fragment: DialogFragment, val bzzzList: List<Bzzz>) : View.OnClickListener {
        val fragmentRef : WeakReference<DialogFragment> = WeakReference(fragment)

        override fun onClick(view: View) {
            val fragment : DialogFragment? = this.fragmentRef.get()
            if(fragment != null && fragment.isAdded()) {
                val listFragment : BzzzListFragment? = fragment.getParentFragment() as? BzzzListFragment
                if(listFragment != null) {
                    listFragment.onSnoozeMorning(this.bzzzList)
                }

                fragment.dismiss()
            }

        }
    }

    /**
     * Same flow for the remaining row, calling onSnoozeOther.
     */
    class SnoozeOtherListener(fragment: DialogFragment, val bzzzList: List<Bzzz>) : View.OnClickListener {
        val fragmentRef : WeakReference<DialogFragment> = WeakReference(fragment)

        override fun onClick(view: View) {
            val fragment : DialogFragment? = this.fragmentRef.get()
            if(fragment != null && fragment.isAdded()) {
                val listFragment : BzzzListFragment? = fragment.getParentFragment() as? BzzzListFragment
                if(listFragment != null) {
                    listFragment.onSnoozeOther(this.bzzzList)
                }

                fragment.dismiss()
            }

        }
    }

    companion object {
        /**
         * Stores the list as pretty-printed JSON under "extra_bzzz_list". Dates are written in
         * yyyy-MM-dd'T'HH:mm:ss form, and Calendar and GregorianCalendar values go through
         * CalendarAdapter. onCreate reads the list back with the identical setup.
         */
        fun newInstance(bzzzList: List<Bzzz>): SnoozeDialogFragment {
            val fragment : SnoozeDialogFragment = SnoozeDialogFragment()
            val args : Bundle = Bundle()
            args.putString("extra_bzzz_list", GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").setPrettyPrinting().registerTypeAdapter(Calendar::class.java, CalendarAdapter()).registerTypeAdapter(GregorianCalendar::class.java, CalendarAdapter()).create().toJson(bzzzList))
            fragment.setArguments(args)
            return fragment
        }
    }
}
