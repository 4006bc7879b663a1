/*
 * Shows a general confirmation dialog whose title, message and up to three button labels come from
 * the fragment arguments. onCreate copies the strings, and onCreateDialog adds only the parts
 * whose strings are present, so a missing label means no such button. Every button shares one
 * listener class. That listener dismisses the dialog and, if the parent fragment implements the
 * callback, reports the press along with a request code taken from the fragment tag.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment

class ConfirmDialogFragment : DialogFragment() {

    private var title: String? = null
    private var message: String? = null
    private var positiveText: String? = null
    private var neutralText: String? = null
    private var negativeText: String? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        title?.let {
            builder.setTitle(it)
        }

        message?.let {
            builder.setMessage(it)
        }

        positiveText?.let {
            builder.setPositiveButton(it, ConfirmClickListener(0, this))
        }

        neutralText?.let {
            builder.setNeutralButton(it, ConfirmClickListener(1, this))
        }

        negativeText?.let {
            builder.setNegativeButton(it, ConfirmClickListener(2, this))
        }
        return builder.create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments all fields stay null, and the dialog has no title, message or buttons.
        val args = arguments
        if (args != null) {
            title = args.getString("extra_title")
            message = args.getString("extra_message")
            positiveText = args.getString("extra_positive_btn")
            neutralText = args.getString("extra_neutral_btn")
            negativeText = args.getString("extra_negative_btn")
        }
    }

    /**
     * The action code picks the callback: 0 for positive, 1 for neutral and 2 for negative.
     */
    class ConfirmClickListener(private val action: Int, private val fragment: ConfirmDialogFragment) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            val callback = fragment.parentFragment as? ConfirmDialogCallback
            callback?.let {
                // A fragment shown without a tag reports request code 0.
                val reqCode = (fragment.tag ?: "0").toInt()
                when (action) {
                    0 -> it.onPositive(reqCode)
                    1 -> it.onNeutral(reqCode)
                    2 -> it.onNegative(reqCode)
                }
            }
        }
    }

    interface ConfirmDialogCallback {
        fun onPositive(reqCode: Int)
        fun onNeutral(reqCode: Int)
        fun onNegative(reqCode: Int)
    }

}
