/*
 * Shows a bottom-anchored dialog with copy and send actions, which call copySelected or
 * sendSelected on the parent fragment when it is a BZListFragment and then close the dialog. Each
 * action's click handler reaches the dialog only through a weak reference. A handler acts only
 * while the fragment is still added, so a click that arrives after the fragment is gone or
 * detached does nothing.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.cytatro.pro.R
import com.cytatro.ux.base.BZListFragment
import java.lang.ref.WeakReference

class ReminderActionsDialog : DialogFragment() {
    /**
     * Created once per fragment instance and attached again each time onCreateDialog builds a
     * fresh view.
     */
    val copyListener = CopyClickListener(this)
    val sendListener = SendClickListener(this)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.more)

        // The builder's context carries the dialog theme, so the inflated views pick it up.
        val inflater = LayoutInflater.from(builder.context)


        val dialogView: View = inflater.inflate(R.layout.dialog_reminder_extended_actions, null)
        builder.setView(dialogView)
        val copyReminderView = dialogView.findViewById<TextView>(R.id.dialog_copy_reminder)
        copyReminderView.setOnClickListener(copyListener)
        val sendReminderView = dialogView.findViewById<TextView>(R.id.dialog_send_reminder)
        sendReminderView.setOnClickListener(sendListener)

        builder.setPositiveButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }

        val alertDialog = builder.create()
        // This is set after create() because the window exists only once the dialog is built.
        alertDialog.window?.attributes?.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL

        return alertDialog
    }

    /**
     * If the parent is not a BZListFragment, nothing is copied, but the dialog still closes.
     */
    class CopyClickListener(fragment: DialogFragment) : View.OnClickListener {

        private val fragmentRef = WeakReference<DialogFragment>(fragment)

        override fun onClick(v: View) {
            fragmentRef.get()?.let {
                // Calling parentFragment or dismiss is avoided once the fragment is no longer
                // attached.
                if (it.isAdded) {
                    (it.parentFragment as? BZListFragment)?.copySelected()
                    it.dismiss()
                }
            }
        }
    }

    /**
     * Follows the same pattern as CopyClickListener, but calls sendSelected.
     */
    class SendClickListener(fragment: DialogFragment) : View.OnClickListener {

        private val fragmentRef = WeakReference<DialogFragment>(fragment)

        override fun onClick(v: View) {
            fragmentRef.get()?.let {
                if (it.isAdded) {
                    (it.parentFragment as? BZListFragment)?.sendSelected()
                    it.dismiss()

                }
            }
        }
    }

}
