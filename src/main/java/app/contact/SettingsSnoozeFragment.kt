/*
 * Shows seven snooze settings in a list: four snooze durations, then morning, lunch and evening
 * times. The user edits each one in a picker dialog. createOptionsAdapter reads the current values
 * from Prefs.Settings2 and formats them into row labels. A row click goes through onItemClick to
 * showSnoozePicker, which opens a DurationPickerFragment or a TimePickerFragment seeded with the
 * stored value. The picked value comes back through onDurationSet or onTimeSet2 and is written to
 * the preferences as a string, and the adapter is rebuilt so the list shows it. onAttach must run
 * before onCreateView, because the view setup uses the fields it initializes.
 */
package app.contact

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.TimePicker
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.calendar.DividerItemDecoration
import app.calendar.OnItemClickListener
import app.date.DateUtils
import app.date.Prefs
import app.dialog.DurationPickerFragment
import app.dialog.TimePickerFragment
import app.reminder.list.GsonFragment
import com.cytatro.pro.R
import android.content.Context
import java.util.Calendar

/**
 * Receives clicks on its own rows and callbacks from both picker dialogs, so each picker's tag
 * must match a branch in the callback that handles it.
 */
class SettingsSnoozeFragment : GsonFragment(), 
    OnItemClickListener,
    DurationPickerFragment.DurationSetCallback,
    TimePickerFragment.TimeSetCallback {

    /**
     * The list and the pickers read the stored snooze values from here, and the callbacks write to
     * its raw preferences.
     */
    private lateinit var prefsWrapper: Prefs.Settings2
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var dividerItemDecoration: DividerItemDecoration
    private lateinit var recycler: RecyclerView

    /**
     * The lateinit fields are set only when an activity is present, but onCreateView and the
     * callbacks read them without a check.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        activity?.let {
            prefsWrapper = Prefs.Settings2(it)

            // Converts sixteen density-independent pixels to pixels and truncates the result; at
            // density 2.0 this gives 32.
            val dividerHeightPixels = resources.displayMetrics.density.times(16).toInt()
            dividerItemDecoration = DividerItemDecoration(it, dividerHeightPixels)
            linearLayoutManager = LinearLayoutManager(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutId = R.layout.fragment_settings_snooze

        val layout = inflater.inflate(layoutId, container, false)

        recycler = layout.findViewById<RecyclerView>(R.id.recyclerView1).apply {
            layoutManager = linearLayoutManager
            addItemDecoration(dividerItemDecoration)
            adapter = createOptionsAdapter()
        }

        return layout
    }

    /**
     * Rows 0 to 3 pass their duration key 15, 30, 45 or 60. Rows 4, 5 and 6 pass 1, 2 and 3 for
     * morning, lunch and evening. Any other position does nothing.
     */
    override fun onItemClick(view: View?, position: Int) {
        when (position) {
            0 -> showSnoozePicker(15)
            1 -> showSnoozePicker(30)
            2 -> showSnoozePicker(45)
            3 -> showSnoozePicker(60)
            4 -> showSnoozePicker(1)
            5 -> showSnoozePicker(2)
            6 -> showSnoozePicker(3)
        }
    }

    /**
     * Stores the picked time as fractional hours under a key chosen by option: 1 is morning, 2 is
     * evening and 3 is lunch. Any other option writes nothing, but the list is still rebuilt.
     */
    override fun onTimeSet2(option: Int, view: TimePicker, hourOfDay: Int, minute: Int) {
        if (option == 1) {
            // Turns the minutes into a fraction of an hour, so 7:30 is stored as the string "7.5".
            val hours = hourOfDay.toFloat() + (minute.toFloat()) / 60f
            prefsWrapper.prefs.edit().putString("morning_time_hours", hours.toString()).apply()
        } else if (option == 2) {
            val hours = hourOfDay.toFloat() + (minute.toFloat()) / 60f
            prefsWrapper.prefs.edit().putString("evening_time_hours", hours.toString()).apply()
        } else if (option == 3) {
            val hours = hourOfDay.toFloat() + (minute.toFloat()) / 60f
            prefsWrapper.prefs.edit().putString("lunch_time_hours", hours.toString()).apply()
        }

        recycler.adapter = createOptionsAdapter() // reset cached formatted timestrings
    }

    /**
     * The option is the duration key that showSnoozePicker used as the dialog tag; for example, 45
     * writes snooze_45_minutes. The minutes are stored as a decimal string, and any other option
     * writes nothing.
     */
    override fun onDurationSet(option: Int, minutes: Int) {
        when (option) {
            15 -> prefsWrapper.prefs.edit().putString("snooze_min_minutes", minutes.toString()).apply()
            30 -> prefsWrapper.prefs.edit().putString("snooze_30_minutes", minutes.toString()).apply()
            45 -> prefsWrapper.prefs.edit().putString("snooze_45_minutes", minutes.toString()).apply()
            60 -> prefsWrapper.prefs.edit().putString("snooze_60_minutes", minutes.toString()).apply()
        }
        
        recycler.adapter = createOptionsAdapter() // reset cached formatted timestrings
    }

    /**
     * Builds the row labels in the order onItemClick expects: four formatted durations, then the
     * morning, lunch and evening labels. Returns null when the fragment has no activity, which
     * leaves the list without an adapter.
     */
    private fun createOptionsAdapter(): SnoozeOptionsAdapter? {
        activity?.let { context ->
            val options = mutableListOf<String>()

            options.add(DateUtils.formatDuration(context, prefsWrapper.snoozeMinMinutes))
            options.add(DateUtils.formatDuration(context, prefsWrapper.snooze30Minutes))
            options.add(DateUtils.formatDuration(context, prefsWrapper.snooze45Minutes))
            options.add(DateUtils.formatDuration(context, prefsWrapper.snooze60Minutes))

            // One Calendar serves all three times. Each block overwrites the hour and minute
            // before formatting, and every other field keeps the current moment.
            val calendar = Calendar.getInstance()

            val morningHours = prefsWrapper.morningTimeHours
            calendar.set(Calendar.HOUR_OF_DAY, morningHours.toInt())
            // Splits fractional hours back into a clock time: 7.5 gives hour 7 and minute round(60
            // × 0.5) = 30.
            calendar.set(Calendar.MINUTE, Math.round(60*(morningHours-morningHours.toInt())))
            val morningTime = DateUtils.TimeWrapper(calendar, true).formatCustomTime(activity!!)
            options.add("${getString(R.string.prefs_morning_time_hours)}: ${morningTime}")

            val lunchHours = prefsWrapper.lunchTimeHours
            calendar.set(Calendar.HOUR_OF_DAY, lunchHours.toInt())
            calendar.set(Calendar.MINUTE, Math.round(60*(lunchHours-lunchHours.toInt())))
            val lunchTime = DateUtils.TimeWrapper(calendar, true).formatCustomTime(activity!!)
            options.add("${getString(R.string.prefs_lunch_time_hours)}: ${lunchTime}")

            val eveningHours = prefsWrapper.eveningTimeHours
            calendar.set(Calendar.HOUR_OF_DAY, eveningHours.toInt())
            calendar.set(Calendar.MINUTE, Math.round(60*(eveningHours-eveningHours.toInt())))
            val eveningTime = DateUtils.TimeWrapper(calendar, true).formatCustomTime(activity!!)
            options.add("${getString(R.string.prefs_evening_time_hours)}: ${eveningTime}")

            // The fragment itself handles row clicks, so each rebuilt adapter has to be wired to
            // it again.
            return SnoozeOptionsAdapter(context, options).apply {
                clickListener = this@SettingsSnoozeFragment
            }
        }

        return null
    }

    /**
     * Options 1, 2 and 3 open a time picker for morning, lunch and evening, and any other value
     * opens a duration picker. For lunch and evening the tag is "3" and "2" rather than the
     * option, to match the numbers onTimeSet2 uses for those times.
     */
    private fun showSnoozePicker(option: Int) {
        when (option) {
            1 -> {
               (prefsWrapper.morningTimeHours).let {
                    val hourOfDay = it.toInt()
                    // Uses the same fraction-to-clock split as createOptionsAdapter, and the
                    // result becomes the picker's default hour and minute.
                    val minute = Math.round(60*(it-hourOfDay))

                    TimePickerFragment().apply {
                        arguments = Bundle().apply {
                            putInt("extra_default_hours", hourOfDay)
                            putInt("extra_default_minutes", minute)
                        }
                        // The morning tag is "1", which is also its onTimeSet2 option.
                        show(this@SettingsSnoozeFragment.childFragmentManager, option.toString())
                    }
                }
            }
            2 -> {
                (prefsWrapper.lunchTimeHours).let {
                    val hourOfDay = it.toInt()
                    val minute = Math.round(60*(it-hourOfDay))

                    TimePickerFragment().apply {
                        arguments = Bundle().apply {
                            putInt("extra_default_hours", hourOfDay)
                            putInt("extra_default_minutes", minute)
                        }
                        // the tag is the option handled for lunch in onTimeSet2
                        show(this@SettingsSnoozeFragment.childFragmentManager, "3")
                    }
                }
            }
            3 -> {
                (prefsWrapper.eveningTimeHours).let {
                    val hourOfDay = it.toInt()
                    val minute = Math.round(60*(it-hourOfDay))

                    TimePickerFragment().apply {
                        arguments = Bundle().apply {
                            putInt("extra_default_hours", hourOfDay)
                            putInt("extra_default_minutes", minute)
                        }
                        // the tag is the option handled for evening in onTimeSet2
                        show(this@SettingsSnoozeFragment.childFragmentManager, "2")
                    }
                }
            }
            else -> {
                // Keys other than the four durations fall back to 0 minutes. onItemClick only
                // sends 15, 30, 45 or 60 here.
                val minutes = when (option) {
                    15 -> prefsWrapper.snoozeMinMinutes
                    30 -> prefsWrapper.snooze30Minutes
                    45 -> prefsWrapper.snooze45Minutes
                    60 -> prefsWrapper.snooze60Minutes
                    else -> 0
                }

                // Splits the stored minutes into days, hours and minutes. For example, 1530
                // minutes is 1 day with 90 left over, which is 1 hour and 30 minutes.
                val days = minutes / 1440
                val hours = minutes % 1440 / 60
                val mins = minutes % 1440 % 60

                DurationPickerFragment().apply {
                    arguments = Bundle().apply {
                        putString("extra_title", this@SettingsSnoozeFragment.resources.getString(R.string.choose_time))
                        putInt("extra_default_days", days)
                        putInt("extra_default_hours", hours)
                        putInt("extra_default_minutes", mins)
                    }

                    // The tag is the duration key, such as "30", which is the same value
                    // onDurationSet branches on.
                    show(this@SettingsSnoozeFragment.childFragmentManager, option.toString())
                }
            }
        }
    }

    /**
     * Shows one fixed string per row and never changes its list, so a changed value needs a new
     * adapter.
     */
    private class SnoozeOptionsAdapter(private val context: Context, private val options: List<String>) :
            RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        var clickListener: OnItemClickListener? = null

        /**
         * Each row inflates list_item_base, and onBindViewHolder casts that root view to a
         * TextView.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layoutId = R.layout.list_item_base

            val inflater = LayoutInflater.from(context)
            val layout = inflater.inflate(layoutId, viewGroup, false)

            return OptionViewHolder(layout)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = options[position]
        }

        override fun getItemCount(): Int {
            return options.size
        }

        /**
         * An inner class, so that clicks can reach the adapter's clickListener. Nothing is
         * reported while the listener is null.
         */
        inner class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

            init {
                itemView.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                // adapterPosition is the row index that onItemClick maps to an option. It is -1
                // when the row is no longer bound, and onItemClick has no branch for that value.
                clickListener?.onItemClick(view, adapterPosition)
            }
        }
    }

    companion object {
        /**
         * Holds the class's simple name, "SettingsSnoozeFragment".
         */
        val TAG: String = SettingsSnoozeFragment::class.java.simpleName
    }
}
