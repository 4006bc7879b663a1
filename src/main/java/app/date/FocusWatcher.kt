/*
 * On each activity start, attaches a new global focus change listener to the root view's tree
 * observer. The listener gets the input method manager and the reflected fields and method passed
 * into this watcher.
 */
package app.date

import android.app.Activity
import android.view.inputmethod.InputMethodManager

import java.lang.reflect.Field
import java.lang.reflect.Method

class FocusWatcher(
  private val inputManager: InputMethodManager,
  private val servedViewField: Field,
  private val nextServedViewField: Field,
  private val finishInputMethod: Method
) : ActivityCallbacksAdapter() {
  override fun onActivityStarted(activity: Activity) {
    val listener = FocusChangeListener(inputManager, servedViewField, nextServedViewField,
        finishInputMethod)
    activity.window
        .decorView
        .rootView
        .viewTreeObserver
        .addOnGlobalFocusChangeListener(listener)
  }
}
