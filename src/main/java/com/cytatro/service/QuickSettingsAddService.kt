/*
 * A Quick Settings tile whose tap opens BZDetailsActivity in a new task and then broadcasts
 * ACTION_CLOSE_SYSTEM_DIALOGS to close the open system panel.
 */
package com.cytatro.service

import android.annotation.TargetApi
import android.content.Intent
import android.os.Build
import android.service.quicksettings.TileService
import com.cytatro.ux.BZDetailsActivity

@TargetApi(Build.VERSION_CODES.N)
class QuickSettingsAddService : TileService() {
    override fun onClick() {
        super.onClick()
        val intent = Intent(this, BZDetailsActivity::class.java)
        // NEW_TASK is required because the activity is started from a service context.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    }
}
