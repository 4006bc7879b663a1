/*
 * Shows the duration label and SeekBar only while radio2, the aggressive option, is checked. Any
 * other choice hides both so they take no layout space.
 */
package app.dialog

import android.view.View
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import com.cytatro.pro.R

class DurationRadioListener(private val label: TextView, private val bar: SeekBar) : RadioGroup.OnCheckedChangeListener {

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        label.visibility = if (checkedId == R.id.radio2) View.VISIBLE else View.GONE
        bar.visibility = if (checkedId == R.id.radio2) View.VISIBLE else View.GONE
    }
}
