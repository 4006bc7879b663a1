/*
 * Lets the user configure an app widget. The widget id and a flag for showing content options come
 * from the fragment arguments. The time filter is chosen from a popup of preset options, and the
 * last option opens a duration picker instead. The done menu item saves alpha, theme and filter
 * under keys built from the widget id, asks every widget service to refresh, and finishes the
 * activity with RESULT_OK. The popup listeners reach the fragment only through weak references,
 * and they write timeFilter and refresh the label directly.
 */
package app.widget.config

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import app.date.DateUtils
import app.date.Prefs
import app.dialog.DurationPickerFragment
import app.reminder.list.GsonFragment
import com.cytatro.pro.R
import com.cytatro.ux.widget.BDayCountdownService
import com.cytatro.ux.widget.CalendarWidgetService
import com.cytatro.ux.widget.LineWidgetService
import com.cytatro.ux.widget.ListWidgetService
import java.lang.ref.WeakReference

class WidgetConfigureFragment : GsonFragment(),
        DurationPickerFragment.DurationSetCallback {


    var widgetId: Int = 0
    var showContentOptions: Boolean = false

    private lateinit var contentOptionsTextView: TextView
    private lateinit var filterLayout: FrameLayout
    private lateinit var filterButton: Button
    private lateinit var seekBar: SeekBar
    private lateinit var radioGroup: RadioGroup

    /**
     * Holds either an index into filterOptions, for values below its size, or a duration in
     * minutes, for values at or above it. For example, with 4 options, 2 shows the third option
     * and 90 is formatted as a 90-minute duration.
     */
    private var timeFilter: Long = 0

    lateinit var filterOptions: Array<String>

    private var popupMenu: PopupMenu? = null

    private lateinit var prefsWrapper: Prefs.Settings2

    /**
     * Durations shorter than the option count would be read back as an option index. These are
     * refused with an error toast and the previous filter is kept. For example, with 4 options, 3
     * minutes would collide with index 3.
     */
    override fun onDurationSet(id: Int, minutes: Int) {
        if (minutes < filterOptions.size) {
            Toast.makeText(activity?.applicationContext, R.string.error, Toast.LENGTH_SHORT).show()
        } else {
            timeFilter = minutes.toLong()
            updateFilterLabel()
        }
    }

    private fun updateFilterLabel() {
        filterButton.text = if (timeFilter < filterOptions.size)
            // timeFilter reaches this line only when it is below filterOptions.size, so the Int
            // conversion and the index stay in range.
            filterOptions[timeFilter.toInt()]
        else
            activity?.let { DateUtils.formatDuration(it, timeFilter.toInt()) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.let {
            // prefsWrapper is assigned only when an activity is present. onOptionsItemSelected
            // reads it and would throw if it were still unset.
            prefsWrapper = Prefs.Settings2(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument leaves widgetId at 0, and prefs would then be saved under keys such
        // as "app_widget_0_alpha".
        widgetId = arguments?.getInt("extra_app_widget_id", 0) ?: 0
        showContentOptions = arguments?.getBoolean("extra_show_content_options", false) ?: false
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_widget_configure, container, false)

        filterButton = view.findViewById<Button>(R.id.btn1)!!
        filterLayout = view.findViewById<FrameLayout>(R.id.frame1)!!

        filterButton.visibility = if (showContentOptions) View.VISIBLE else View.GONE
        filterLayout.visibility = if (showContentOptions) View.VISIBLE else View.GONE

        contentOptionsTextView = view.findViewById<TextView>(R.id.text1)!!

        contentOptionsTextView.visibility = if (showContentOptions) View.VISIBLE else View.GONE

        // This must load before updateFilterLabel and before any click, since both read the
        // lateinit array.
        filterOptions = resources.getStringArray(R.array.content_options)

        filterButton.setOnClickListener(FilterClickListener(this))

        seekBar = view.findViewById<SeekBar>(R.id.seek1)!!

        radioGroup = view.findViewById<RadioGroup>(R.id.radio1)!!

        // timeFilter is not restored from prefs or saved state here. A new fragment starts at 0,
        // so the button shows the first option.
        updateFilterLabel()

        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.menu_widgetconf_done) {
            val alpha = seekBar.progress
            // Each setting is written in its own edit and applied asynchronously. The widget id is
            // part of the key, so widget 42 saves its alpha as "app_widget_42_alpha". Alpha is the
            // raw SeekBar progress.
            prefsWrapper.prefs.edit().putInt("app_widget_${widgetId}_alpha", alpha).apply()

            // Only radioBtn2 gives LIGHT. Any other selection, or none at all, gives DARK.
            val theme = if (radioGroup.checkedRadioButtonId == R.id.radioBtn2)
                Prefs.WidgetTheme.LIGHT
            else
                Prefs.WidgetTheme.DARK

            prefsWrapper.prefs.edit().putString("app_widget_${widgetId}_theme", theme.name).apply()
            prefsWrapper.prefs.edit().putLong("app_widget_${widgetId}_time_filter", timeFilter).apply()

            // Every widget type is refreshed, not only the one being configured. When the activity
            // is null, all of these calls are skipped.
            activity?.let {
                LineWidgetService.enqueueUpdate(it, 0)
                ListWidgetService.enqueueUpdate(it)
                CalendarWidgetService.enqueueUpdate(it, 0, -1)
                BDayCountdownService.start(it)
            }

            val resultValue = Intent()
            // The widget id is returned with RESULT_OK to whoever launched this configuration
            // activity.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)

            activity?.setResult(Activity.RESULT_OK, resultValue)
            activity?.finish()

            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        // Clearing the reference as well lets the next click build a new popup from scratch.
        popupMenu?.dismiss()
        popupMenu = null
        super.onPause()
    }

    private class FilterClickListener(fragment: WidgetConfigureFragment)
        : View.OnClickListener {

        /**
         * The weak reference stops the click listener from keeping the fragment alive.
         */
        private val fragmentRef: WeakReference<WidgetConfigureFragment> = WeakReference(fragment)

        override fun onClick(view: View) {
            fragmentRef.get()?.let {
                // Each click creates a new PopupMenu and replaces the stored one, so onPause
                // dismisses only the latest popup.
                it.popupMenu = PopupMenu(it.activity, it.filterButton)
                for ((i, option) in it.filterOptions.withIndex()) {
                    // Each item receives its own index and the total count, which is what lets the
                    // last item open the picker.
                    it.popupMenu?.menu?.add(Menu.NONE, Menu.NONE, Menu.NONE, option)
                            ?.setOnMenuItemClickListener(FilterItemClickListener(it, i.toLong(), it.filterOptions.size))
                }
                it.popupMenu?.show()
            }
        }
    }

    private class FilterItemClickListener(fragment: WidgetConfigureFragment,
                                          private val selectedIndex: Long,
                                          private val optionCount: Int)
    : MenuItem.OnMenuItemClickListener {

        private val fragmentRef: WeakReference<WidgetConfigureFragment> = WeakReference(fragment)

        override fun onMenuItemClick(menuItem: MenuItem): Boolean {
            fragmentRef.get()?.let {
                // Every option except the last stores its index. For example, with 4 options,
                // indices 0 to 2 set timeFilter, and index 3 opens the picker without changing
                // timeFilter.
                if (selectedIndex < optionCount - 1) {
                    it.timeFilter = selectedIndex
                    it.updateFilterLabel()
                } else {
                    // Show duration picker
                    val minutesPerHour: Long = 60
                    val hoursPerDay: Long = 24
                    val days = 7
                    // 60 * 24 * 7 = 10080 minutes. This splits into 10080 / 1440 = 7 days, 0
                    // hours and 0 minutes, so the picker opens at 7 days.
                    val duration = minutesPerHour * hoursPerDay * days

                    val defaultDays = duration / (hoursPerDay * minutesPerHour)
                    val defaultHours = (duration - (defaultDays * minutesPerHour * hoursPerDay)) / minutesPerHour
                    val defaultMinutes = duration - (defaultDays * minutesPerHour * hoursPerDay) - (defaultHours * minutesPerHour)

                    val durationPickerFragment = DurationPickerFragment()
                    val bundle = Bundle()
                    bundle.putString("extra_title", it.resources.getString(R.string.other))
                    bundle.putInt("extra_default_days", defaultDays.toInt())
                    bundle.putInt("extra_default_hours", defaultHours.toInt())
                    bundle.putInt("extra_default_minutes", defaultMinutes.toInt())
                    durationPickerFragment.arguments = bundle

                    // The picker is shown through the child fragment manager. This fragment takes
                    // its picked minutes through onDurationSet, which comes from the
                    // DurationSetCallback interface it implements.
                    durationPickerFragment.show(it.childFragmentManager, "-1")
                }
                return true
            }

            // Returns false when the fragment has already been collected, so the click is not
            // consumed.
            return false
        }

    }

    companion object {

        private val TAG = WidgetConfigureFragment::class.java.simpleName

    }

}
