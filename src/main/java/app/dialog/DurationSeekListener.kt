/*
 * Updates the duration label as the SeekBar moves, adding 1 to the zero-based progress so progress
 * 0 reads "1 s.". Touch start and stop are ignored.
 */
package app.dialog

import android.widget.SeekBar
import android.widget.TextView

class DurationSeekListener(private val label: TextView) : SeekBar.OnSeekBarChangeListener {

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        label.text = "${progress + 1} s."
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
