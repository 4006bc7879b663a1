/*
 * Separates list rows with thin rules drawn from the theme's list divider. getItemOffsets reserves
 * a strip below each row. onDraw paints the divider into the strip just above a chosen row, which
 * is the strip reserved under the row before it. The casts in onDraw require every holder in the
 * list to be a ReminderListAdapter holder.
 */
package app.reminder.list

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.cytatro.pro.R

 /**
  * Draws a divider line in the gap above section headers whose position is not 0, and above
  * reminder rows whose position is 0.
  */
 class ReminderItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val divider: Drawable
    /**
     * verticalInset and dividerHeight both come from one density-independent pixel truncated to
     * whole pixels, so the drawn rule exactly fills the reserved gap. At density 2.75 both are 2
     * px, and below density 1.0 both are 0, so nothing shows.
     */
    private val verticalInset: Int
    private val dividerHeight: Int

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val dividerLeft = parent.paddingLeft
        val dividerRight = parent.width - parent.paddingRight
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            // The rule runs from verticalInset above the row's top margin edge down to that edge,
            // which places it in the gap reserved under the previous row.
            val dividerTop = child.top + params.topMargin - verticalInset
            val dividerBottom = dividerTop + verticalInset
            val holder = parent.getChildViewHolder(child) as ReminderListAdapter.BaseViewHolder
            if (holder is ReminderListAdapter.SectionViewHolder && holder.adapterPosition != 0) {
                divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom)
                divider.draw(c)
            } else if (holder is ReminderListAdapter.ReminderViewHolder && holder.adapterPosition == 0) {
                divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom)
                divider.draw(c)
            }
        }
    }

    /**
     * Kotlin indexed assignment calls Rect.set(0, 0, 0, dividerHeight), so only the bottom offset
     * is non-zero.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect[0, 0, 0] = dividerHeight
    }

    companion object {
        private val TAG = ReminderItemDecoration::class.java.simpleName
        private val DIVIDER_ATTRS = intArrayOf(android.R.attr.listDivider)
    }

    init {
        val attributes = context.obtainStyledAttributes(DIVIDER_ATTRS)
        divider = attributes.getDrawable(0) ?: ColorDrawable()
        verticalInset = (context.resources.displayMetrics.density * 1).toInt()
        dividerHeight = (context.resources.displayMetrics.density * 1).toInt()
        // The drawable has already been read, so the TypedArray can be returned to the pool here.
        attributes.recycle()
    }
}
