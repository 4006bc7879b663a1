/*
 * Shows a titled list of string choices and reports the tapped row's index to the parent fragment.
 * onCreate reads the choices from the arguments, and onCreateDialog turns them into list rows plus
 * a cancel button.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.cytatro.pro.R

public class FilterDialogFragment : DialogFragment() {
    /**
     * Assigned only in onCreate, and only when the arguments hold a string array under
     * "extra_options".
     */
    lateinit var options : Array<String>

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder : AlertDialog.Builder = AlertDialog.Builder(this.getActivity())
        builder.setTitle(R.string.filter)
        // A tap dismisses first, then passes the row's position in options to the parent. For
        // example, it passes 2 for the third entry. A parent that does not implement
        // OptionListener gets no callback.
        builder.setItems(this.options, DialogInterface.OnClickListener { dialogInterface, which ->
            dialogInterface.dismiss()
            val optionListener : FilterDialogFragment.OptionListener? = this.getParentFragment() as? FilterDialogFragment.OptionListener
            if (optionListener != null) {
                optionListener.onOptionSelected(dialogInterface, which)
            }
        })
        builder.setNegativeButton(R.string.cancel, DismissOnClickListener)
        return builder.create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args : Bundle? = this.getArguments()
        if(args != null) {
            val optionArray : Array<String>? = args.getStringArray("extra_options")
            if(optionArray != null) {
                this.options = optionArray
            }
        }

    }

    object DismissOnClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, which: Int) {
            dialogInterface.dismiss()
        }
    }

    /**
     * Implemented by the parent fragment to receive the tapped row's index.
     */
    interface OptionListener {
        fun onOptionSelected(dialog: DialogInterface, which: Int)
    }
}
