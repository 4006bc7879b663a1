package com.cytatro.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager

/**
 * A row of tabs, one per page of a ViewPager, with a line under the selected tab and a divider
 * between tabs. Tapping a tab shows its page; paging moves the line and scrolls the row so the
 * selected tab stays in view. The page listener set here hears every page change as well.
 */
class SlidingTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        HorizontalScrollView(context, attrs) {

    private val density = resources.displayMetrics.density
    private val strip = TabStrip(context)
    private var viewPager: ViewPager? = null
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null

    init {
        isHorizontalScrollBarEnabled = false
        isFillViewport = true
        addView(strip, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setDividerColors(color: Int) {
        strip.dividerPaint.color = color
        strip.invalidate()
    }

    fun setSelectedIndicatorColors(color: Int) {
        strip.indicatorPaint.color = color
        strip.invalidate()
    }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        pageChangeListener = listener
    }

    fun setViewPager(pager: ViewPager) {
        strip.removeAllViews()
        viewPager = pager
        pager.addOnPageChangeListener(InternalPageChangeListener())
        val adapter = pager.adapter ?: return
        for (i in 0 until adapter.count) {
            val tab = TextView(context).apply {
                text = adapter.getPageTitle(i)
                gravity = Gravity.CENTER
                val padding = (12 * density).toInt()
                setPadding(padding, padding, padding, padding)
                setOnClickListener { pager.currentItem = i }
            }
            strip.addView(tab, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        strip.select(pager.currentItem, 0f)
    }

    private fun scrollToTab(position: Int, offset: Float) {
        val tab = strip.getChildAt(position) ?: return
        scrollTo(tab.left + (offset * tab.width).toInt() - (width - tab.width) / 2, 0)
    }

    private inner class InternalPageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            strip.select(position, positionOffset)
            scrollToTab(position, positionOffset)
            pageChangeListener?.onPageScrolled(position, positionOffset, positionOffsetPixels)
        }

        override fun onPageSelected(position: Int) {
            strip.select(position, 0f)
            scrollToTab(position, 0f)
            pageChangeListener?.onPageSelected(position)
        }

        override fun onPageScrollStateChanged(state: Int) {
            pageChangeListener?.onPageScrollStateChanged(state)
        }
    }

    private inner class TabStrip(context: Context) : LinearLayout(context) {
        val indicatorPaint = Paint().apply { color = Color.DKGRAY }
        val dividerPaint = Paint().apply { color = Color.LTGRAY; strokeWidth = density }
        private var selected = 0
        private var offset = 0f

        init {
            orientation = HORIZONTAL
            setWillNotDraw(false)
        }

        fun select(position: Int, positionOffset: Float) {
            for (i in 0 until childCount) getChildAt(i).isSelected = i == position
            selected = position
            offset = positionOffset
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val tab = getChildAt(selected) ?: return
            var left = tab.left.toFloat()
            var right = tab.right.toFloat()
            val next = getChildAt(selected + 1)
            if (offset > 0f && next != null) {
                left += offset * (next.left - tab.left)
                right += offset * (next.right - tab.right)
            }
            canvas.drawRect(left, height - 3 * density, right, height.toFloat(), indicatorPaint)
            for (i in 0 until childCount - 1) {
                val x = getChildAt(i).right.toFloat()
                canvas.drawLine(x, height * 0.25f, x, height * 0.75f, dividerPaint)
            }
        }
    }
}
