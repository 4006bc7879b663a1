/*
 * Turns a list of Bzzz reminders into RecyclerView rows of three kinds: day headers, reminder rows
 * and one empty trailing row. updateItems sorts the given list. When sections are on, it then
 * builds a new list with a synthetic header Bzzz before each new day and a LAST marker after the
 * final item. Each entry carries its row kind in viewHolderType: getItemViewType reads it,
 * onCreateViewHolder maps its id back to a holder class, and onBindViewHolder fills the views
 * using the selection kept by toggleSelection. updateItems, removeItems and toggleSelection never
 * notify the RecyclerView themselves.
 */
package app.reminder.list

import android.app.Activity
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.date.BzzzDateComparator
import app.date.BzzzTimeComparator
import app.date.DateUtils
import app.date.DateUtils.TimeWrapper
import app.date.Prefs

import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Collections

 class ReminderListAdapter(activity: Activity, showSections: Boolean, filter: DateUtils.TimeWrapper?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mShowSections: Boolean
    /**
     * When set, mFilter is passed to the title builder and strikes through recurring reminders
     * dated after it.
     */
    private val mFilter: DateUtils.TimeWrapper?
    private val mTimeContainerLeftMarginNormal: Int
    /**
     * These are text-container margins converted from dp to px, for normal mode, selection mode
     * and the right side; at density 2 they are 192, 144 and 32 px.
     */
    private val mTimeContainerLeftMarginSelected: Int
    private val mTimeContainerRightMargin: Int
    /**
     * These are the rows in display order, headers and the trailing row included; every position
     * in this adapter indexes this list.
     */
    var items: MutableList<Bzzz> = ArrayList()
    /**
     * The activity is held weakly; binding and section building stop early once it is gone.
     */
    private val mActivityRef: WeakReference<Activity>
    /**
     * These are positions in items, headers counted, in the order they were toggled on; any entry
     * puts every reminder row into selection mode.
     */
    private val mSelectedPositions: ArrayList<Int> = ArrayList()
    private val mPrefs: Prefs.Settings2
    /**
     * Both values are read from the activity theme in init and fall back to 0 when the attribute
     * is missing.
     */
    private val mTextColorPrimary: Int
    private val mIconBirthday: Int
    /**
     * BaseViewHolder reads this at click time, so a new listener works without rebinding; while it
     * is null, clicks are ignored.
     */
    var listener: OnItemClickListener? = null

    enum class ViewHolderType(val typeId: Int, val layoutId: Int) {
        /**
         * typeId is the view type handed to RecyclerView; REMINDER has layoutId -1 because its
         * layout comes from the font size setting in onCreateViewHolder.
         */
        SECTION(1, R.layout.list_reminder_section), REMINDER(2, -1), LAST(3, R.layout.list_reminder_section_last);

    }

    enum class SortOrder {
        /**
         * NONE keeps the list's incoming order; the other values pick the sort updateItems runs
         * before headers are added.
         */
        DATE, HHMM, DATE_DESC_HHMM, NONE
    }

    abstract class BaseViewHolder(v: View, @JvmField val adapter: ReminderListAdapter) : RecyclerView.ViewHolder(v), View.OnClickListener {

        abstract val viewType: ViewHolderType

        override fun onClick(v: View) {
            val listener = adapter.listener
            // adapterPosition is -1 while the holder has no bound item, for example during
            // removal, so such clicks are dropped.
            if (listener != null && adapterPosition > -1) {
                listener.onItemClick(v, adapterPosition)
            }
        }
    }

    class SectionViewHolder(v: View, adapter: ReminderListAdapter) : BaseViewHolder(v, adapter) {
        @JvmField
        val textView: TextView

        init {
            // Setup the click listener
            textView = v.findViewById(R.id.text1)
            // Only the header text takes clicks, not the whole header row.
            textView.setOnClickListener(this)
        }
        override val viewType: ViewHolderType
            get() = ViewHolderType.SECTION
    }

    class ReminderViewHolder(v: View, adapter: ReminderListAdapter) : BaseViewHolder(v, adapter) {
        @JvmField
        val checkBox: CheckBox
        @JvmField
        val timeContainer: View
        @JvmField
        val timeView: TextView
        @JvmField
        val labelView: TextView
        @JvmField
        val colorView: ImageView
        @JvmField
        val periodicView: ImageView
        @JvmField
        val amPmView: TextView
        @JvmField
        val textLayoutParams: FrameLayout.LayoutParams
        @JvmField
        val snoozeView: TextView

        init {

            // Save references to interesting views
            checkBox = v.findViewById(R.id.cb_list_reminder)
            timeContainer = v.findViewById(R.id.ll_list_reminder_time_container)
            timeView = v.findViewById(R.id.tv_list_reminder_time)
            snoozeView = v.findViewById(R.id.tv_list_reminder_snooze)
            labelView = v.findViewById(R.id.tv_list_reminder_label)
            colorView = v.findViewById(R.id.iv_list_reminder_color)
            periodicView = v.findViewById(R.id.iv_list_reminder_periodic)
            amPmView = v.findViewById(R.id.tv_list_reminder_am_pm)
            val textContainer = v.findViewById<View>(R.id.ll_list_reminder_text_container)
            // The text container's params are kept so binding can change its margins; the cast
            // requires a FrameLayout parent in each reminder layout.
            textLayoutParams = textContainer.layoutParams as FrameLayout.LayoutParams
            // Setup the click listener
            v.isClickable = true
            v.setOnClickListener(this)
        }
        override val viewType: ViewHolderType
            get() = ViewHolderType.REMINDER
    }

    /**
     * This trailing-row holder binds nothing and registers no click listener.
     */
    class LastViewHolder(v: View, adapter: ReminderListAdapter) : BaseViewHolder(v, adapter) {
        override val viewType: ViewHolderType
            get() = ViewHolderType.LAST
    }

    init {
        mShowSections = showSections
        mFilter = filter
        mActivityRef = WeakReference(activity)
        mPrefs = Prefs.Settings2(activity)
        //
        val res = activity.resources
        val scale = res.displayMetrics.density
        mTimeContainerLeftMarginNormal = (96 * scale).toInt()
        mTimeContainerLeftMarginSelected = (72 * scale).toInt()
        mTimeContainerRightMargin = (16 * scale).toInt()
        //
        var attrs = activity.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
        mTextColorPrimary = attrs.getColor(0, 0)
        attrs.recycle()
        attrs = activity.obtainStyledAttributes(intArrayOf(R.attr.iconBirthday))
        mIconBirthday = attrs.getResourceId(0, 0)
        attrs.recycle()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val baseViewHolder = holder as BaseViewHolder
        // Once the activity is gone, nothing is rebound, and the holder keeps its previous
        // content.
        val activity = mActivityRef.get() ?: return
        when (baseViewHolder.viewType) {
            ViewHolderType.SECTION -> {
                val bzzz = items[position]
                val sectionViewHolder = baseViewHolder as SectionViewHolder
                val bzzzTime = TimeWrapper(bzzz.dateBzzz)
                val now = TimeWrapper()
                val day = bzzzTime.formatRelativeDay(activity, false, false, false, true, true, true, true)
                // In the current year, the label is bold from its first space to the end. For
                // example, a five-character label with a space at index 2 is bold over indices 2
                // to 5.
                if (bzzzTime.year == now.year) {
                    if (day.contains(" ")) {
                        val spannable: Spannable = SpannableStringBuilder(day)
                        spannable.setSpan(StyleSpan(Typeface.BOLD), day.indexOf(" "), day.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                        sectionViewHolder.textView.text = spannable
                    } else {
                        sectionViewHolder.textView.text = day
                    }
                } else {
                    // Other years get the year appended
                    if (day.contains(" ")) {
                        val spannable = SpannableStringBuilder(day)
                        spannable.append(" ")
                        val year = String.format("%d", bzzzTime.year)
                        spannable.append(year)
                        // The span still ends at the label's length, so the appended year stays
                        // regular weight.
                        spannable.setSpan(StyleSpan(Typeface.BOLD), day.indexOf(" "), day.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                        sectionViewHolder.textView.text = spannable
                    } else {
                        sectionViewHolder.textView.text = StringBuilder(day).append(" ").append(String.format("%d", bzzzTime.year)).toString()
                    }
                }
                // Show or hide last item
                val nextItem = position + 1
                // A header followed by another header or by the list end has its text hidden,
                // which covers headers left without reminders after removeItems; the row itself
                // stays.
                val hide = nextItem == itemCount || getItemViewType(nextItem) == ViewHolderType.SECTION.typeId
                sectionViewHolder.textView.visibility = if (hide) View.GONE else View.VISIBLE
            }
            ViewHolderType.REMINDER -> {
                val bzzz = items[position]
                val reminderViewHolder = baseViewHolder as ReminderViewHolder
                // Any alarm other than ONCE counts as recurring, and any non-null birth date marks
                // a birthday.
                val periodic = bzzz.alarm != "ONCE"
                val birthday = bzzz.dateBirth != null
                val bzzzTime = TimeWrapper(bzzz.dateBzzz)
                // Setup time and am/pm text views
                val format = if (mPrefs.is24Hour) DateUtils.twentyFourHourFormat else DateUtils.twelveHourFormat
                val time = format.format(bzzzTime.calendar.time).toUpperCase()
                reminderViewHolder.timeView.text = time
                // Hour 12 and later maps to pm, so hour 0 shows am and hour 13 shows pm.
                val amPm = activity.getString(if (bzzzTime.hour >= 12) R.string.pm else R.string.am)
                reminderViewHolder.amPmView.text = amPm
                reminderViewHolder.amPmView.visibility = if (mPrefs.is24Hour) View.GONE else View.VISIBLE
                // Setup time text color
                reminderViewHolder.timeView.setTextColor(if (bzzz.status == "BZZZING") activity.resources.getColor(R.color.red_A700) else mTextColorPrimary)
                // Setup strikethrough
                val wasBzzzedOnce = bzzz.status == "DISMISSED" && bzzz.alarm == "ONCE"
                // The time is struck through for a dismissed one-time reminder, or for a recurring
                // one whose time falls on a later date than the filter.
                if (wasBzzzedOnce || mFilter != null && bzzz.alarm != "ONCE" && !DateUtils.isSameDate(bzzzTime, mFilter) && mFilter.isBefore(bzzzTime)) {
                    // The flag is set or cleared on every bind because a recycled holder keeps the
                    // paint flags of its previous item.
                    reminderViewHolder.timeView.paintFlags = reminderViewHolder.timeView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                } else {
                    reminderViewHolder.timeView.paintFlags = reminderViewHolder.timeView.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                }
                if (bzzz.status == "SNOOZED") {
                    reminderViewHolder.snoozeView.visibility = View.VISIBLE
                    val dateBzzzSnoozed = bzzz.dateBzzzSnoozed
                    if (dateBzzzSnoozed != null) {
                        val snoozedTime = TimeWrapper(dateBzzzSnoozed)
                        val snoozedDate = snoozedTime.formatRelativeDay(activity)
                        val timeSummary = snoozedTime.formatCustomTime(activity)
                        reminderViewHolder.snoozeView.text = activity.getString(R.string.snoozed_to_x_at_x, snoozedDate, timeSummary)
                    }
                } else {
                    reminderViewHolder.snoozeView.visibility = View.GONE
                }
                // Setup label text
                reminderViewHolder.labelView.text = Bzzz.getBZTitle(activity, bzzz, mFilter)
                // Setup color and periodic recurrence indicator icons
                val hasBZcolor = bzzz.colorId != "0"
                // colorId "0" means no color, but the indicator still shows for birthdays.
                reminderViewHolder.colorView.visibility = if (hasBZcolor || birthday) View.VISIBLE else View.GONE
                // Select color icon
                var colorRes = 0
                if (hasBZcolor) {
                    // Ids 1 to 5 pick a colored indicator; any other number leaves colorRes at 0.
                    colorRes = when (bzzz.colorId.toInt()) {
                        1 -> R.drawable.color_indicator_blue
                        2 -> R.drawable.color_indicator_red
                        3 -> R.drawable.color_indicator_purple
                        4 -> R.drawable.color_indicator_orange
                        5 -> R.drawable.color_indicator_green
                        else -> colorRes
                    }
                }
                // A birthday shows the theme's birthday icon in place of its color and never shows
                // the recurrence icon.
                reminderViewHolder.colorView.setImageResource(if (birthday) mIconBirthday else colorRes)
                reminderViewHolder.periodicView.visibility = if (periodic && !birthday) View.VISIBLE else View.GONE
                // Show checkbox & padding if in multi-selection mode
                val selectionMode = !mSelectedPositions.isEmpty()
                // In selection mode the checkbox replaces the time and the text moves to the
                // narrower left margin.
                reminderViewHolder.checkBox.visibility = if (selectionMode) View.VISIBLE else View.INVISIBLE
                reminderViewHolder.timeContainer.visibility = if (selectionMode) View.INVISIBLE else View.VISIBLE
                reminderViewHolder.checkBox.isChecked = mSelectedPositions.contains(position)
                reminderViewHolder.textLayoutParams.setMargins(if (selectionMode) mTimeContainerLeftMarginSelected else mTimeContainerLeftMarginNormal,
                        0, mTimeContainerRightMargin, 0)
            }
            ViewHolderType.LAST -> {
            }
        }
    }

    val selectedCount: Int
        get() = mSelectedPositions.size

    /** The selected positions, in the order they were selected. */
    val selectedPositions: List<Int>
        get() = mSelectedPositions

    fun toggleSelection(position: Int) {
        if (mSelectedPositions.contains(position)) {
            // The cast makes remove look for the value rather than an index, so toggling 5 in a
            // list holding [5] empties it instead of removing index 5.
            mSelectedPositions.remove(position as Any?)
        } else {
            mSelectedPositions.add(position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // An entry with no viewHolderType gives -1, which onCreateViewHolder rejects with an
        // exception.
        return items[position].viewHolderType?.typeId ?: -1
    }

    fun updateItems(reminders: MutableList<Bzzz>, sortOrder: SortOrder) {
        // The caller's list is kept without copying, so Collections.sort reorders it directly.
        this.items = reminders
        when (sortOrder) {
            ReminderListAdapter.SortOrder.DATE -> DateUtils.sortByDate(items)
            ReminderListAdapter.SortOrder.HHMM -> Collections.sort(items, BzzzTimeComparator)
            ReminderListAdapter.SortOrder.DATE_DESC_HHMM -> Collections.sort(items, BzzzDateComparator)
            ReminderListAdapter.SortOrder.NONE -> {
            }
        }
        val activity = mActivityRef.get()
        if (activity == null) {
            // If the activity is gone, the sorted list stays without headers or a trailing row.
            return
        }
        if (mShowSections) {
            val sectionedList: MutableList<Bzzz> = ArrayList()
            val count = items.size
            for (i in 0 until count) {
                // Add the section
                val section = Bzzz()
                val time = TimeWrapper(items[i].dateBzzz, true)
                // Move the section time from the start of the hour to the configured morning time
                time.addMillis(-3600000L * time.hour - time.minute * 60000L + (mPrefs.morningTimeHours * 60).toLong() * 60 * 1000)
                section.dateBzzz = time.calendar
                section.dateCreated = items[i].dateCreated
                section.colorId = items[i].colorId
                section.viewHolderType = ViewHolderType.SECTION
                var shouldAdd = true
                if (i > 0) {
                    val dateA = TimeWrapper(section.dateBzzz)
                    val dateB = TimeWrapper(items[i - 1].dateBzzz)
                    val combinedA = dateA.formatRelativeDay(activity)
                    val combinedB = dateB.formatRelativeDay(activity)
                    // Headers are compared by their relative-day labels against the previous
                    // reminder, so consecutive reminders on one day share one header.
                    shouldAdd = combinedA != combinedB
                }
                if (shouldAdd) {
                    sectionedList.add(section)
                }
                sectionedList.add(items[i])
                // With an empty list the loop never runs, so items ends up empty with no trailing
                // row.
                if (i == items.size - 1) {
                    val lastRow = Bzzz()
                    lastRow.viewHolderType = ViewHolderType.LAST
                    sectionedList.add(lastRow)
                }
            }
            items = sectionedList
        } else if (!items.isEmpty()) {
            // Without sections, the trailing row goes into the caller's list itself, and only when
            // that list has reminders.
            val lastRow = Bzzz()
            lastRow.viewHolderType = ViewHolderType.LAST
            items.add(lastRow)
        }
    }

    fun removeItems(bzzzes: List<Bzzz>) {
        // removeAll matches entries by equals and leaves headers, the trailing row and
        // mSelectedPositions untouched.
        items.removeAll(bzzzes)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolderType: ViewHolderType? = null
        // A linear search maps the view type id back to its enum entry; an unmatched id reaches
        // the exception below.
        for (type in ViewHolderType.values()) {
            if (type.typeId == viewType) {
                viewHolderType = type
                break
            }
        }
        if (viewHolderType != null) {
            when (viewHolderType) {
                ViewHolderType.SECTION -> {
                    val v = LayoutInflater.from(parent.context).inflate(viewHolderType.layoutId, parent, false)
                    return SectionViewHolder(v, this)
                }
                ViewHolderType.REMINDER -> {
                    // The font size setting is read each time a holder is created, so existing
                    // holders keep their old layout until RecyclerView creates new ones.
                    val v = LayoutInflater.from(parent.context).inflate(mPrefs.getFontSize().bzzzLayout, parent, false)
                    return ReminderViewHolder(v, this)
                }
                ViewHolderType.LAST -> {
                    val v = LayoutInflater.from(parent.context).inflate(viewHolderType.layoutId, parent, false)
                    return LastViewHolder(v, this)
                }
            }
        }
        throw UnsupportedOperationException("No such ViewHolder type with id=$viewType")
    }

    interface OnItemClickListener {
        /**
         * position indexes items, so header rows count when mapping it back to a reminder.
         */
        fun onItemClick(view: View, position: Int)
    }

    companion object {
        private val TAG = ReminderListAdapter::class.java.simpleName
    }
}
