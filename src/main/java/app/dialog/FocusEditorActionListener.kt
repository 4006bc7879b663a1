/*
 * Moves focus to the given field when the keyboard's Done action fires, and consumes that action.
 * Any other action returns false, so normal handling goes on.
 */
package app.dialog

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

internal class FocusEditorActionListener(private val editText: EditText) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        when(actionId) {
            EditorInfo.IME_ACTION_DONE -> {
               editText.requestFocus()
                return true
            }
            else -> return false
        }
    }
}
