/*
 * Shows an alert dialog whose title and message come from the fragment arguments, and passes two
 * of its three buttons on to the parent fragment. The positive and negative buttons share one
 * listener class, told apart by an action code. That listener dismisses the dialog and then calls
 * the parent's callback with a request code parsed from the fragment tag.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.cytatro.pro.R

class AlarmNotWorkingFragment : DialogFragment() {

    private lateinit var title: String
    private lateinit var message: String

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.go_to_settings, AlarmNotWorkingClickListener(0, this))
            .setNegativeButton(R.string.reschedule, AlarmNotWorkingClickListener(1, this))
            .setNeutralButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
        return builder.create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            // Missing strings fall back to empty text rather than null.
            title = args.getString("extra_title") ?: ""
            message = args.getString("extra_message") ?: ""
        }
    }

    class AlarmNotWorkingClickListener(private val action: Int, private val fragment: AlarmNotWorkingFragment) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // Code 0 comes from the positive button and 1 from the negative, and any other code
            // does nothing. The parent is called only if it implements the callback, and a
            // fragment without a tag reports request code 0.
            when (action) {
                0 -> {
                    dialog.dismiss()
                    (fragment.parentFragment as? AlarmNotWorkingCallback)?.onGoToSettings((fragment.tag ?: "0").toInt())
                }
                1 -> {
                    dialog.dismiss()
                    (fragment.parentFragment as? AlarmNotWorkingCallback)?.onReschedule((fragment.tag ?: "0").toInt())
                }
            }
        }
    }

    interface AlarmNotWorkingCallback {
        fun onReschedule(reqCode: Int)
        fun onGoToSettings(reqCode: Int)
    }

    companion object {

    }

}
