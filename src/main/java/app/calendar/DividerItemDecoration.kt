/*
 * Draws the theme's list divider under each attached child of a RecyclerView except the last one,
 * inset from the left by insetStart. getItemOffsets reserves the divider height below every item,
 * and onDraw paints the line in that gap.
 */
package app.calendar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView

internal class DividerItemDecoration(context: Context, val insetStart: Int, vararg val insetDividerExceptions : Int) : RecyclerView.ItemDecoration() {
    private val divider: Drawable

    init {
        val styledAttributes = context.obtainStyledAttributes(ATTRS)
        // This falls back to an empty ColorDrawable when the theme has no listDivider.
        divider = styledAttributes.getDrawable(0) ?: ColorDrawable()
        styledAttributes.recycle()
    }

    override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
        // Rect's set operator makes left, top and right 0 and bottom the divider height.
        outRect[0, 0, 0] = this.divider.intrinsicHeight
    }

    override fun onDraw(c: Canvas, parent: RecyclerView) {
        val right = parent.width - parent.paddingRight
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val lp = child.layoutParams as RecyclerView.LayoutParams
            var left = parent.paddingLeft + insetStart
            // Listed positions get a full-width divider
            for (exception in insetDividerExceptions) {
                // This is matched against the child's index among the attached views, not its
                // adapter position.
                if (exception == i) {
                    left -= insetStart
                    break
                }
            }

            val top = child.bottom + lp.bottomMargin
            val bottom = divider.intrinsicHeight + top
            if (i != childCount - 1) {
                divider.setBounds(left, top, right, bottom)
                divider.draw(c)
            }
        }
    }

    companion object {
        private val ATTRS = intArrayOf(android.R.attr.listDivider)
    }
}
