package app.date

import android.content.DialogInterface

internal class CancelListener(host: SendLogActivity) : DialogInterface.OnCancelListener {
  private val host: SendLogActivity = host

  override fun onCancel(dialog: DialogInterface?) {
    host.cancelCollecting()
    host.finish()
  }
}
