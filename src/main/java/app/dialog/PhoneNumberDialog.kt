/*
 * Shows a dialog for entering a phone number, with the field prefilled from the fragment
 * arguments, and hands any non-empty entry to the parent fragment when that fragment implements
 * PhoneNumberListener. onCreate reads the argument before onCreateDialog builds the view, which is
 * what makes the prefill work.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import app.calendar.PulseAnimation
import com.cytatro.pro.R

class PhoneNumberDialog : DialogFragment() {
    /**
     * Set in onCreate: it is null when the fragment has no arguments, and an empty string when the
     * key is missing.
     */
    var phoneNumber: String? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        builder.setTitle(R.string.attach_phone_number)

        val inflater = LayoutInflater.from(activity)

        val dialogView = inflater.inflate(R.layout.dialog_phone_number, null)

        val phoneNumberEditText: EditText = dialogView.findViewById(R.id.edit1)
        // A null value leaves the field empty.
        phoneNumberEditText.setText(phoneNumber)

        builder.setView(dialogView)
        builder.setPositiveButton(R.string.ok) { dialog, _ ->
            if (phoneNumberEditText.text.length > 0) {
                // The check is on raw length, so a field holding only spaces passes and is sent on
                // as is.
                dialog.cancel()
                (parentFragment as? PhoneNumberListener)
                    ?.onPhoneNumberEntered(phoneNumberEditText.text.toString())
            } else {
                // Shake the empty field instead of closing the dialog
                phoneNumberEditText.startAnimation(PulseAnimation(0.3f))
            }
        }

        builder.setNegativeButton(R.string.cancel) { dialog, _ ->
            dialog.cancel()
        }

        return builder.create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        phoneNumber = arguments?.getString("extra_phone_number", "")

    }

    /**
     * Only the parent fragment is checked for this interface; a host activity that implements it
     * is never notified.
     */
    interface PhoneNumberListener {
        fun onPhoneNumberEntered(phoneNumber: String)
    }

}
