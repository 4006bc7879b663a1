package app.main.ui

import android.view.View
import com.cytatro.ux.MainActivatedActivity

/**
 * Takes a dismissed reminder's row away once its animation ended; after the last row the screen
 * is done. Rows carry their reminder id (a Long) as tag, the trailing spacer does not.
 */
class ReminderDismissedHandler(private val activity: MainActivatedActivity, private val view: View) : (Unit) -> Unit {
    override fun invoke(ignored: Unit) {
        val rows = activity.getBinding().linearLayout
        rows.removeView(view)
        if ((0 until rows.childCount).none { rows.getChildAt(it).tag is Long }) {
            activity.getViewModel().onAllDismissed()
        }
    }
}
