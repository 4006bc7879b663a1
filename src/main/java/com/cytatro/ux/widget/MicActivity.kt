/*
 * Opens BZDetailsActivity with a default new reminder and finishes at once, so it leaves no screen
 * of its own.
 */
package com.cytatro.ux.widget

import android.os.Bundle
import app.reminder.list.ImmLeakFixActivity
import com.cytatro.ux.BZDetailsActivity

class MicActivity : ImmLeakFixActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BZDetailsActivity.launch(this, null, BZDetailsActivity.createDefault(this), true, false)
        finish()
    }
}
