package app.date

import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager

import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * When a window loses its focused view, the input method manager may still hold that view (served
 * or next served) after it left the window: then the input is finished, so the view can go.
 */
class FocusChangeListener(
  private val inputManager: InputMethodManager,
  private val servedViewField: Field,
  private val nextServedViewField: Field,
  private val finishInputMethod: Method
) : ViewTreeObserver.OnGlobalFocusChangeListener {
  override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
    if (newFocus != null) return
    synchronized(inputManager) {
      val served = servedViewField.get(inputManager) as View?
      val nextServed = nextServedViewField.get(inputManager) as View?
      if (served != null && !served.isAttachedToWindow || nextServed != null && !nextServed.isAttachedToWindow) {
        finishInputMethod.invoke(inputManager)
      }
    }
  }
}
