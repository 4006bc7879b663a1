/*
 * When the dialog is cancelled, stops log collection in the host activity and then finishes it.
 */
package app.date

import android.content.DialogInterface

internal class CancelListener(private val host: SendLogActivity) : DialogInterface.OnCancelListener {

  override fun onCancel(dialog: DialogInterface?) {
    host.cancelCollecting()
    host.finish()
  }
}
