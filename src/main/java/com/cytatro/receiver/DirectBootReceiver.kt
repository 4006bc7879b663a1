package com.cytatro.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

/**
 * BroadcastReceiver, который планирует срабатывание AlarmReceiver через две минуты
 */
class DirectBootReceiver: BroadcastReceiver() {
    /**
     * Request code 0 with no flags yields the same PendingIntent on every receive, so each new
     * alarm replaces the one still pending.
     */
    override fun onReceive(context: Context, intent: Intent) {
        /* Создаём PendingIntent-ожидание */
        val pending = PendingIntent.getBroadcast(context, 0, AlarmReceiver.
                buildIntent(context), 0)
        /* Получаем системный сервис будильника */
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        /* Занесём в календарь текущее время без миллисекунд */
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.MILLISECOND, 0)

        /* Выставим время запуска через 2 минуты */
        // RTC_WAKEUP takes UTC milliseconds, so a daylight saving change needs no offset.
        calendar.timeInMillis = calendar.timeInMillis + 120000L
        calendar.set(Calendar.MILLISECOND, 0)
        /* Регистрируем время такого типа, чтобы Doze не мешал */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.time.time, pending)
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.time.time, pending)
        }
    }
}
