/*
 * Acts as a trampoline: it builds a birthday reminder for the current time through
 * BDayDetailsActivity, opens that details screen and finishes at once, leaving no UI of its own.
 */
package com.cytatro.ux.widget

import android.os.Bundle
import app.date.DateUtils
import app.reminder.list.ImmLeakFixActivity
import com.cytatro.ux.BDayDetailsActivity

class BDayActivity : ImmLeakFixActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bzzz = BDayDetailsActivity.createBirthdayBzzz(this, DateUtils.TimeWrapper())
        BDayDetailsActivity.launch(this, null, bzzz)
        finish()
    }
}
