/*
 * Asks for a duration on three wheels: days (0 to 999), hours and minutes, preset from the
 * arguments read in onCreate. On OK, ConfirmClickListener folds the wheels into one count of
 * minutes. It reports that count to the parent fragment's DurationSetCallback, with the fragment's
 * tag as an id. Cancel only closes the dialog.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import androidx.fragment.app.DialogFragment
import com.cytatro.pro.R
import net.simonvt.numberpicker.NumberPicker

class DurationPickerFragment : androidx.fragment.app.DialogFragment() {
    /**
     * Set only in onCreate when arguments exist; reading it in onCreateDialog before that throws,
     * so the fragment needs arguments.
     */
    internal lateinit var title: String
    internal var defaultDays: Int = 0
    internal var defaultHours: Int = 0
    internal var defaultMinutes: Int = 0

    internal class ConfirmClickListener(
            internal val daysPicker: NumberPicker,
            internal val hoursPicker: NumberPicker,
            internal val minutesPicker: NumberPicker,
            internal val fragment: DurationPickerFragment
    ) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, whichButton: Int) {
            // An all-zero duration sends nothing to the callback; the dialog still closes.
            if (daysPicker.value != 0 || hoursPicker.value != 0 || minutesPicker.value != 0) {
                // For example, 1 day, 2 hours and 30 minutes gives 1440 + 120 + 30 = 1590 minutes.
                val totalMinutes: Int = daysPicker.value * 24 * 60 + hoursPicker.value * 60 + minutesPicker.value
                val callback = fragment.parentFragment as? DurationSetCallback
                // The tag must be a plain integer or toInt throws; with no tag the id is 0. If no
                // parent implements DurationSetCallback, the value is dropped.
                callback?.onDurationSet(fragment.tag?.toInt() ?: 0, totalMinutes)
            }

            dialog.dismiss()
        }
    }

    internal object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, whichButton: Int) {
            dialog.dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        val layout = LayoutInflater.from(activity).inflate(R.layout.dialog_periodic_custom, null)
        val daysPicker = layout.findViewById<NumberPicker>(R.id.numberPicker1)
        // Labels come from plural resources, so each count reads with the right word form for its
        // number.
        val days = (0 .. 1000).map {
            resources.getQuantityString(R.plurals.x_days, it, String.format("%d", it))
        }.toTypedArray()
        DialogHelper.setupNumberPicker(daysPicker, 0, 999, days, false, true)
        val hoursPicker = layout.findViewById<NumberPicker>(R.id.numberPicker2)
        val hours = (0 .. 23).map {
            resources.getQuantityString(R.plurals.x_hours, it, String.format("%d", it))
        }.toTypedArray()
        DialogHelper.setupNumberPicker(hoursPicker, 0, 23, hours, false, false)
        val minutesPicker = layout.findViewById<NumberPicker>(R.id.numberPicker3)
        val minutes = (0 .. 59).map {
            resources.getQuantityString(R.plurals.x_minutes, it, String.format("%d", it))
        }.toTypedArray()
        DialogHelper.setupNumberPicker(minutesPicker, 0, 59, minutes, false, false)
        builder.setView(layout)
        builder.setPositiveButton(R.string.ok, ConfirmClickListener(daysPicker, hoursPicker, minutesPicker, this))
        builder.setNegativeButton(R.string.cancel, DismissClickListener)
        // Defaults are applied after setupNumberPicker has given each wheel its range.
        daysPicker.value = defaultDays
        hoursPicker.value = defaultHours
        minutesPicker.value = defaultMinutes

        return builder.create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            // A missing title becomes an empty string, and missing defaults become 0.
            title = args.getString("extra_title") ?: ""
            defaultDays = args.getInt("extra_default_days", 0)
            defaultHours = args.getInt("extra_default_hours", 0)
            defaultMinutes = args.getInt("extra_default_minutes", 0)
        }
    }

    interface DurationSetCallback {
        fun onDurationSet(id: Int, minutes: Int)
    }
}
