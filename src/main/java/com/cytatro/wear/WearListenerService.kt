package com.cytatro.wear

import app.date.DateUtils
import app.date.Prefs
import android.os.Bundle
import com.cytatro.io.model.Bzzz
import com.cytatro.service.LocalService
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.UnsupportedEncodingException

/**
 * Сервис, принимающий с часов сообщения для добавления нового бззза.
 */
class WearListenerService : WearableListenerService() {

    override fun onMessageReceived(messageEvent: MessageEvent?) {
        // Проверяем правильность пути.
        val wearPath = packageName + "/set-reminder"
        // A null event or any other path is ignored; a non-null match also lets messageEvent be
        // used without further checks.
        if (messageEvent?.path == wearPath) {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            // The event is logged before decoding, so it is counted even if the reminder is never
            // added.
            firebaseAnalytics.logEvent("NEW_RMNDR_SAVE_FROM_WATCH", Bundle.EMPTY)
            try {
                // Преобразуем принятые данные в строку с использованием UTF-8.
                val descReminder = String(messageEvent.data, charset("UTF-8"))
                // Создаем бззз с полученным далее описанием.
                val reminder = createReminder(descReminder)
                // Создаем запрос на создание нового бззз.
                LocalService.updateBzzzs(
                    this@WearListenerService,
                    null,
                    -1,
                    listOf(reminder),
                    true,
                    false
                )
            } catch (e: UnsupportedEncodingException) {
                // Кодировка не поддерживается.
            }

        }
    }

    /**
     * Строит бззз на основе переданного описания.
     *
     * @param descReminder описание нового бззза.
     * @return [Bzzz]
     */
    fun createReminder(descReminder: String): Bzzz {
        val reminder = Bzzz().apply {
            // Указываем статус.
            status = "NEW"
            // Указываем тип оповещения.
            alarm = "ONCE"
            // Указываем описание.
            description = descReminder
            // Указываем цвет.
            colorId = "0"
        }

        // The wrapper starts at the current time and is shifted in place below.
        var time = DateUtils.TimeWrapper()
        val prefs = Prefs.Settings2(this@WearListenerService)
        // The preference reads as false when unset, so the default is the next-hour branch.
        if (prefs.prefs.getBoolean("need_add_for_tomorrow", false)) {
            time.addMillis(DateUtils.getMillisToMorning(this, time))
        } else {
            time.advanceToNextHour()
        }

        // Указываем время напоминания
        reminder.dateBzzz = time.calendar
        // Указываем время создания бззза текущим.
        time = DateUtils.TimeWrapper()
        reminder.dateCreated = time.calendar

        return reminder
    }
}
