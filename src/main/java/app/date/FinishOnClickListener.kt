/*
 * Finishes the host activity when any dialog button is clicked, whichever button it was.
 */
package app.date

import android.content.DialogInterface

internal class FinishOnClickListener(private val host: SendLogActivity) : DialogInterface.OnClickListener {

  override fun onClick(dialog: DialogInterface?, which: Int) {
    host.finish()
  }
}
