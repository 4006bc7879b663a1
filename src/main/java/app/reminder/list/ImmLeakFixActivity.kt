/*
 * Base activity that tracks whether one of its instances is in the foreground. On older platforms
 * it also installs a workaround for InputMethodManager holding on to a focused view. That
 * workaround looks up private InputMethodManager members by reflection in onCreate and hands them
 * to a FocusWatcher registered on the application's lifecycle callbacks. The companion also offers
 * toJson, which serializes with the same Gson setup as GsonFragment.
 */
package app.reminder.list

import com.google.gson.GsonBuilder
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import app.date.FocusWatcher
import app.date.HashUtils
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.Calendar
import java.util.GregorianCalendar

open class ImmLeakFixActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only up to API level 22, so newer levels skip the reflection entirely.
        if (android.os.Build.VERSION.SDK_INT <= 22) fixLeakedFocusedView()
    }

    override fun onPause() {
        super.onPause()
        // resumed sits in the companion, so every subclass instance shares one flag, and it
        // reflects whichever activity paused or resumed last.
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    companion object {
        var resumed = false

        /**
         * Fixes leaked focus view bug in [android.view.inputmethod.InputMethodManager]
         */
        private fun ImmLeakFixActivity.fixLeakedFocusedView() {
            val inputMethodManager = application.getSystemService(
                    Context.INPUT_METHOD_SERVICE) as InputMethodManager

            var mNextServedViewField: Field
            var mServedViewField: Field
            var finishInputLockedMethod: Method
            // Any missing field or method aborts before registration, so FocusWatcher is never
            // handed a partial set.
            try {
                mNextServedViewField = InputMethodManager::class.java.getDeclaredField("mNextServedView")
                mNextServedViewField.isAccessible = true

                mServedViewField = InputMethodManager::class.java.getDeclaredField("mServedView")
                mServedViewField.isAccessible = true

                finishInputLockedMethod = InputMethodManager::class.java.getDeclaredMethod("finishInputLocked")
                finishInputLockedMethod.isAccessible = true

                val focusInMethod = InputMethodManager::class.java.getDeclaredMethod("focusIn", View::class.java)
                focusInMethod.isAccessible = true

            } catch (e: NoSuchMethodException) {
                Log.e("IMMLeaks", "Unexpected reflection exception", e)
                return
            } catch (e: NoSuchFieldException) {
                Log.e("IMMLeaks", "Unexpected reflection exception", e)
                return
            }

            // Registered on the application rather than the activity, so the watcher receives
            // lifecycle events of all activities.
            application.registerActivityLifecycleCallbacks(FocusWatcher(inputMethodManager, mServedViewField, mNextServedViewField, finishInputLockedMethod))
        }

        /**
         * Serializes the object to JSON with the app's date format and calendar adapters
         */
        fun toJson(any: Any?): String? {
            // A null argument yields null rather than the JSON text "null".
            if (any == null) return null
            val gsonBuilder = GsonBuilder()
            gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            gsonBuilder.setPrettyPrinting()
            gsonBuilder.registerTypeAdapter(Calendar::class.java, HashUtils.CalendarAdapter())
            gsonBuilder.registerTypeAdapter(GregorianCalendar::class.java, HashUtils.CalendarAdapter())
            val gson = gsonBuilder.create()

            return gson.toJson(any)
        }

    }
}
