package com.cytatro.ux

import android.view.MenuItem
import com.app.util.Resource

/**
 * An option of the completed screen's auto-delete menu: modes 0 to 3 pick none, 7, 28 or 90 days.
 */
class AutoDeleteItemClickListener(private val mode: Int, private val owner: Any) : MenuItem.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        val days = intArrayOf(0, 7, 28, 90)[mode]
        (owner as CompletedActivity).getViewModel().autoDeleteDaysSelected.value = Resource(days)
        return true
    }
}
