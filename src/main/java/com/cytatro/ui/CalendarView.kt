package com.cytatro.ui

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.calendar.CalendarFragment
import app.calendar.CalendarAdapter
import app.calendar.OnItemClickListener
import app.date.DateUtils
import app.date.Prefs
import com.cytatro.io.model.Bzzz
import com.cytatro.pro.R
import com.cytatro.service.LocalService
import com.cytatro.ux.CalendarDayActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Month pager of the calendar tab. Position 0 is the current month, -1 the one before and so on.
 * Each page is a CalendarAdapter grid with a dot for every saved reminder of a day. A day tap goes
 * to the custom callback when one is set, otherwise it opens that day's CalendarDayActivity.
 */
class CalendarView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface OnSurfListener {
        fun onPositionChanged(position: Int)
    }

    private val firstDayOfWeek = Prefs.Settings2(context).firstDayOfWeek
    private val titleView = TextView(context)
    private val pager = ViewPager(context)
    private val pages = SparseArray<CalendarAdapter>()
    private var events: List<Bzzz> = ArrayList()
    private var surfListener: OnSurfListener? = null
    private var itemClickCallback: CalendarFragment.ItemClickListener? = null

    val position: Int
        get() = pager.currentItem - CENTER

    val month: Calendar
        get() = monthAt(position)

    init {
        orientation = VERTICAL
        titleView.gravity = Gravity.CENTER
        titleView.setPadding(0, 16, 0, 16)
        titleView.textSize = 18f
        addView(titleView)
        val header = LinearLayout(context)
        for (label in DateUtils.getWeekdayLabels(firstDayOfWeek, context, "E", true)) {
            val text = TextView(context)
            text.text = label
            text.gravity = Gravity.CENTER
            header.addView(text, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        addView(header)
        pager.id = R.id.viewPager1
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        loadEvents()
        pager.adapter = MonthPagerAdapter()
        pager.currentItem = CENTER
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(page: Int) {
                updateTitle()
                surfListener?.onPositionChanged(position)
            }
        })
        updateTitle()
    }

    fun setPosition(position: Int) {
        pager.setCurrentItem(CENTER + position, false)
        updateTitle()
    }

    fun setOnSurfListener(listener: OnSurfListener) {
        surfListener = listener
    }

    fun setCustomOnItemClickCallback(callback: CalendarFragment.ItemClickListener) {
        itemClickCallback = callback
    }

    /** Reads the reminders again and redraws the dots of the pages in memory. */
    fun refresh() {
        loadEvents()
        for (i in 0 until pages.size()) mark(pages.valueAt(i))
    }

    private fun loadEvents() {
        events = LocalService.queryBzzzs(context, null, null)
    }

    private fun mark(adapter: CalendarAdapter) {
        adapter.model.clearDots()
        adapter.model.events = ArrayList(events)
        adapter.model.refresh(false)
    }

    private fun updateTitle() {
        titleView.text = SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(month.time)
    }

    private fun monthAt(position: Int): Calendar {
        val month = Calendar.getInstance()
        month.set(Calendar.DAY_OF_MONTH, 1)
        month.add(Calendar.MONTH, position)
        return month
    }

    private fun onDayClick(view: View, adapter: CalendarAdapter, index: Int) {
        val day = adapter.model.days.getOrNull(index)?.event ?: return
        val callback = itemClickCallback
        if (callback != null) {
            callback.onItemClick(view, day)
        } else {
            (context as? Activity)?.let { CalendarDayActivity.start(it, view, day) }
        }
    }

    private inner class MonthPagerAdapter : PagerAdapter() {
        override fun getCount(): Int = 2 * CENTER + 1

        override fun isViewFromObject(view: View, item: Any): Boolean = view === item

        override fun instantiateItem(container: ViewGroup, page: Int): Any {
            val adapter = CalendarAdapter(context, firstDayOfWeek, monthAt(page - CENTER))
            // Only today is highlighted, so other months show no selected day
            adapter.selectedDate = Calendar.getInstance()
            adapter.clickListener = object : OnItemClickListener {
                override fun onItemClick(view: View?, position: Int) = onDayClick(view ?: this@CalendarView, adapter, position)
            }
            mark(adapter)
            val grid = RecyclerView(context)
            grid.layoutManager = GridLayoutManager(context, 7)
            grid.adapter = adapter
            container.addView(grid)
            pages.put(page, adapter)
            return grid
        }

        override fun destroyItem(container: ViewGroup, page: Int, item: Any) {
            container.removeView(item as View)
            pages.remove(page)
        }
    }

    companion object {
        private const val CENTER = 1200
    }
}
