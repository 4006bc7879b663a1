/*
 * A Quick Settings tile whose tap opens BZDetailsActivity in a new task and then closes the open
 * system panel.
 */
package com.cytatro.service

import android.annotation.TargetApi
import android.content.Intent
import android.os.Build
import android.service.quicksettings.TileService
import app.reminder.list.ImmLeakFixActivity
import com.cytatro.ux.BZDetailsActivity

@TargetApi(Build.VERSION_CODES.N)
class QuickSettingsMicService : TileService() {
    override fun onClick() {
        super.onClick()
        val intent = Intent(this, BZDetailsActivity::class.java)
        // Carries the string from ImmLeakFixActivity.toJson for a default item under extra_bzzz,
        // with extra_start_mic set to true and extra_start_send set to false.
        intent.putExtra("extra_bzzz", ImmLeakFixActivity.toJson(BZDetailsActivity.createDefault(this)))
        intent.putExtra("extra_start_mic", true)
        intent.putExtra("extra_start_send", false)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    }
}
