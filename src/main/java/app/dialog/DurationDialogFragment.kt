/*
 * Shows a dialog to choose between normal and aggressive reminders and, for aggressive ones, a
 * duration in seconds on a SeekBar. When OK is pressed, both values are saved to preferences
 * through the parent settings fragment. DurationSeekListener keeps the label in step with the bar,
 * and DurationRadioListener shows the label and bar only while the aggressive option is checked.
 * SaveDurationListener reads the radio group and the bar at click time.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.date.Prefs
import com.cytatro.pro.R
import com.cytatro.ux.settings.SettingsActivity

class DurationDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val dialogView = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_duration, null)

        val prefs = activity?.let { Prefs.Settings2(it) }
        if (prefs != null) {
            val label: TextView = dialogView.findViewById(R.id.text1)
            label.text = "${prefs.getDuration()} s."

            val bar: SeekBar = dialogView.findViewById(R.id.dialog_duration_seekbar)
            // The bar is zero based, so a stored duration of 5 puts progress at 4.
            // SaveDurationListener adds the 1 back.
            bar.progress = prefs.getDuration() - 1
            bar.setOnSeekBarChangeListener(DurationSeekListener(label))

            val radioGroup: RadioGroup = dialogView.findViewById(R.id.radioGroup1)
            radioGroup.check(if (prefs.isAggressiveReminder) R.id.radio2 else R.id.radio1)
            radioGroup.setOnCheckedChangeListener(DurationRadioListener(label, bar))

            label.visibility = if (prefs.isAggressiveReminder) View.VISIBLE else View.GONE
            bar.visibility = if (prefs.isAggressiveReminder) View.VISIBLE else View.GONE
        }

        // These views are looked up again outside the block so the OK listener gets them even when
        // there is no activity and the prefs setup was skipped.
        val radioGroup: RadioGroup = dialogView.findViewById(R.id.radioGroup1)
        val bar: SeekBar = dialogView.findViewById(R.id.dialog_duration_seekbar)

        builder.setView(dialogView)
        builder.setTitle(R.string.prefs_duration)

        builder.setPositiveButton(R.string.ok, SaveDurationListener(radioGroup, bar, this))

        return builder.create()
    }

    class SaveDurationListener(
            private val radioGroup: RadioGroup,
            private val bar: SeekBar,
            private val dialogFragment: DurationDialogFragment
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            val settingsFragment = dialogFragment.parentFragment
            if (settingsFragment is SettingsActivity.SettingsFragment) {
                val aggressiveReminder =
                        radioGroup.checkedRadioButtonId == R.id.radio2
                // The duration is saved even when the normal option is checked. For example,
                // progress 4 saves 5.
                val duration = bar.progress + 1
                // Both values are written only when the parent is
                // SettingsActivity.SettingsFragment. Otherwise OK just dismisses the dialog.
                settingsFragment.prefsWrapper.prefs.edit().putBoolean("aggressive_reminder",
                        aggressiveReminder).apply()
                settingsFragment.prefsWrapper.prefs.edit().putInt("duration", duration).apply()
                settingsFragment.updateDurationSummary(duration)
            }

            dialog.dismiss()
        }
    }
}
