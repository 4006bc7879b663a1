/*
 * Before each test, stores three reminders (two dismissed and one not), opens CompletedActivity
 * and waits until its view model's adapter lists something. The tests then check ordering, search,
 * opening a row, swipe delete, delete-all and the auto-delete choice, reading results from the
 * adapter, the content provider and Settings2.
 */
package com.cytatro.ux

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.date.Prefs
import app.provider.BzzzContract
import com.android.internal.view.menu.MenuBuilder
import com.cytatro.pro.R
import com.cytatro.service.AlarmTestSupport.save
import com.cytatro.ux.widget.reminder
import com.cytatro.ux.widget.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class CompletedActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: CompletedActivity

    @Before
    fun open() {
        // Only the two DISMISSED rows are expected in the list. "Upcoming" has no status argument
        // and must stay out.
        save(reminder("Old task", -3 * 24 * 60, "DISMISSED"), reminder("Recent task", -60, "DISMISSED"),
                reminder("Upcoming", 60))
        activity = Robolectric.buildActivity(CompletedActivity::class.java).setup().get()
        // The list fills in after setup, so every test starts only once listed() has entries.
        waitFor { listed().isNotEmpty() }
    }

    /** The reminders the list shows, without the closing row. */
    private fun listed() = activity.getViewModel().listAdapter!!.items.filter { it.viewHolderType?.name == "REMINDER" }.map { it.description }

    private fun confirm() {
        // Idles first so the confirmation dialog is actually showing before its button is fetched.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun listsCompletedNewestFirstAndSearchNarrows() {
        // Newest first: "Recent task", given an offset of -60, comes before "Old task", given -3 *
        // 24 * 60.
        assertEquals(listOf("Recent task", "Old task"), listed())
        // Calls the view model's listener directly instead of typing into a search view.
        activity.getViewModel().queryTextListener.onQueryTextChange("Old")
        waitFor { listed() == listOf("Old task") }
    }

    @Test
    fun tapOpensTheEditor() {
        val list = activity.findViewById<RecyclerView>(R.id.list)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val editor = shadowOf(activity).nextStartedActivity
        assertEquals(BZDetailsActivity::class.java.name, editor.component!!.className)
        assertTrue(editor.getStringExtra("extra_bzzz")!!.contains("Recent task"))
    }

    @Test
    fun swipeAsksAndDeletes() {
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Position 0 holds "Recent task", so that row is the one removed.
        activity.getViewModel().swipeCallback.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        confirm()
        waitFor { listed() == listOf("Old task") }
        val left = app.contentResolver.query(BzzzContract.bzzzUri, arrayOf("desc"), null, null, null)!!.use { it.count }
        // Two rows remain in the provider, "Old task" and "Upcoming", so only the swiped reminder
        // was deleted.
        assertEquals(2, left)
    }

    @Test
    fun deleteAllEmptiesIt() {
        shadowOf(activity).clickMenuItem(R.id.menu_completed_delete_all)
        confirm()
        waitFor { listed().isEmpty() }
        // Once the list is empty, the hint view must be visible.
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.hint).visibility)
    }

    @Test
    fun autoDeleteChoiceIsStored() {
        // The end icon of the material text field opens the popup menu of auto-delete choices.
        activity.findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu as MenuBuilder
        // The third menu entry must both be stored as 28 and be shown as "28 days".
        menu.performItemAction(menu.getItem(2), 0)
        assertEquals(28, Prefs.Settings2(app).autoDeleteDays)
        assertEquals("28 days", activity.findViewById<TextView>(R.id.autoDeleteDaysText).text.toString())
    }
}
