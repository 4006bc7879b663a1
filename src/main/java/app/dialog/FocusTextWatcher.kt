/*
 * Moves focus to the given field when one character is inserted at index 1 with nothing replaced.
 * For example, typing 0 then 7 gives 07 and focus jumps.
 */
package app.dialog

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

internal class FocusTextWatcher(private val editText: EditText) : TextWatcher {
    override fun afterTextChanged(s: Editable) {}
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (start == 1 && before == 0 && count == 1) {
            editText.requestFocus()
        }
    }
}
