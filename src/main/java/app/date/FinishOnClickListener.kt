package app.date

import android.content.DialogInterface

internal class FinishOnClickListener(host: SendLogActivity) : DialogInterface.OnClickListener {
  private val host: SendLogActivity = host

  override fun onClick(dialog: DialogInterface?, which: Int) {
    host.finish()
  }
}
