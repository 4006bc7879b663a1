/*
 * Callback for a click on an item, given its view and position.
 */
package app.calendar

import android.view.View

interface OnItemClickListener {
    fun onItemClick(view: View?, position: Int)
}
