/*
 * Invisible activity that turns an incoming URI into a new reminder, with the tx query parameter
 * as its description and tm as its due time. It saves the reminder through LocalService, closes
 * without transition animations and shows a confirmation toast.
 */
package com.cytatro.ux.widget

import android.os.Bundle
import android.widget.Toast
import app.date.DateUtils
import app.reminder.list.ImmLeakFixActivity
import com.cytatro.pro.R
import com.cytatro.service.LocalService
import com.cytatro.ux.BZDetailsActivity

class BZReceiveActivity : ImmLeakFixActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(0, 0)

        val data = intent.data
        if (data != null) {

            var text: String? = data.getQueryParameter("tx")
            // A missing tx yields an empty description rather than null.
            if (text == null) text = ""
            val timestampString = data.getQueryParameter("tm")

            val bzzz = BZDetailsActivity.createDefault(this)
            bzzz.description = text
            // If tm fails to parse, the exception is printed and the default due time from
            // createDefault is kept.
            try {
                if (timestampString != null)
                    bzzz.dateBzzz = DateUtils.TimeWrapper(timestampString).calendar
            } catch (e: Exception) {
                e.printStackTrace()
            }

            bzzz.dateCreated = DateUtils.TimeWrapper().calendar

            LocalService.updateBzzzs(this, null, -1, listOf(bzzz))

        }

        finish()
        overridePendingTransition(0, 0)

        Toast.makeText(applicationContext, R.string.reminder_added, Toast.LENGTH_SHORT).show()
    }

    companion object {

        private val TAG = BZReceiveActivity::class.java.simpleName
    }
}
