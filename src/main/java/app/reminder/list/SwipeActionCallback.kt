/*
 * Handles left and right swipes on reminder rows, painting a colored background and icon behind
 * the moving row and reporting the result to a BzzzListFragment. The constructor converts dp sizes
 * to pixels and loads paints and bitmaps once, and onChildDraw reuses them on every frame.
 * getSwipeDirs keeps section headers fixed, and onSwiped passes the position and direction to
 * onItemSwiped. Dragging is disabled by passing 0 drag directions and returning false from onMove.
 */
package app.reminder.list

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.cytatro.pro.R
import java.lang.ref.WeakReference

class SwipeActionCallback(fragment: BzzzListFragment, private val swipeEnabled: Boolean) : ItemTouchHelper.SimpleCallback(0, (ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT)) {

    val actionThreshold: Int
    /**
     * Held weakly so the callback does not keep the fragment alive, and a cleared reference makes
     * swipes do nothing.
     */
    val fragmentRef: WeakReference<BzzzListFragment>
    val swipeSlop: Int
    private val greenPaint: Paint
    private val doneIcon: Bitmap
    private val iconMargin: Int
    private val orangePaint: Paint
    private val snoozeIcon: Bitmap

    init {
        fragmentRef = WeakReference(fragment)
        val resources = fragment.resources
        greenPaint = Paint()
        greenPaint.color = resources.getColor(R.color.green_800)
        doneIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_ab_done_dark)
        orangePaint = Paint()
        orangePaint.color = resources.getColor(R.color.orange_800)
        snoozeIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_ab_snooze_dark)
        iconMargin = (16 * resources.displayMetrics.density).toInt()
        // At density 3.0 this gives an icon margin of 48 px, an icon threshold of 120 px and a
        // slop of 12 px.
        actionThreshold = (40 * resources.displayMetrics.density).toInt()
        swipeSlop = (4 * resources.displayMetrics.density).toInt()
    }

    override fun onChildDraw(canvas: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            val itemView = viewHolder.itemView
            // Within the slop no background is drawn. Past it the color appears, and the icon
            // appears only once the row moves past actionThreshold.
            if (dX > swipeSlop) {
                canvas.drawRect(itemView.left.toFloat(), itemView.top.toFloat(), dX, itemView.bottom.toFloat(), greenPaint)
                if (dX > actionThreshold) {
                    // The icon's top centers it vertically: for a row from 100 to 244 and a 48 px
                    // icon, 100 + (144 - 48) / 2 = 148.
                    canvas.drawBitmap(doneIcon, (itemView.left + iconMargin).toFloat(), itemView.top + (itemView.bottom.toFloat() - itemView.top - doneIcon.height) / 2, greenPaint)
                }
            } else if (dX < (-swipeSlop)) {
                canvas.drawRect(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat(), orangePaint)
                if (dX < (-actionThreshold)) {
                    canvas.drawBitmap(snoozeIcon, (itemView.right - iconMargin - snoozeIcon.width).toFloat(), itemView.top + (itemView.bottom.toFloat() - itemView.top - snoozeIcon.height) / 2, orangePaint)
                }
            }
        }

        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return if (viewHolder !is ReminderListAdapter.SectionViewHolder) super.getSwipeDirs(recyclerView, viewHolder) else 0
    }

    override fun isItemViewSwipeEnabled(): Boolean = swipeEnabled

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false

    // A swipe to the right marks the row done; to the left it snoozes it.
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // Any direction other than RIGHT is passed as not done.
        fragmentRef.get()?.onItemSwiped(viewHolder.adapterPosition, direction == ItemTouchHelper.RIGHT)
    }
}
