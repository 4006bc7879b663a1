/*
 * Lets the user tie volume to either the notification or the alarm audio stream, from a dialog
 * shown inside the settings fragment. Each choice is a row in an inflated layout with its own
 * click listener. The listener writes the chosen stream constant to the parent's shared
 * preferences, refreshes the parent's summary text and dismisses the dialog. The alarm choice
 * depends on the pro flag: non-pro users are sent to GoProActivity instead, and the alarm row
 * shows a marker icon.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.media.AudioManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.date.Prefs
import com.cytatro.pro.R
import com.cytatro.ux.settings.GoProActivity
import com.cytatro.ux.settings.SettingsActivity
import java.lang.ref.WeakReference

class AudioStreamDialogFragment : DialogFragment() {

    /**
     * Created once with the fragment and reused on each onCreateDialog call.
     */
    private val alarmsClickListener = AudioStreamAlarmClickListener(this)
    private val notificationsClickListener = AudioStreamNotificationClickListener(this)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.prefs_audio_stream)

        val linearLayout = LayoutInflater.from(builder.context)
            .inflate(R.layout.dialog_audio_stream, null)
        val notifications = linearLayout.findViewById<TextView>(R.id.dialog_audio_stream_notifications)
        notifications.setOnClickListener(notificationsClickListener)
        val alarms = linearLayout.findViewById<TextView>(R.id.dialog_audio_stream_alarms)
        alarms.setOnClickListener(alarmsClickListener)

        activity?.let {
            // The icon goes at the start edge of the alarms row only for non-pro users, and with
            // no activity no icon is set.
            if (!Prefs.Settings2(it).isProVersion) {
                alarms.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.drawable.ic_go_pro, 0, 0, 0
                )
            }
        }

        builder.setView(linearLayout)
            .setPositiveButton(R.string.cancel, AudioStreamCloseListener)

        return builder.create()
    }

    class AudioStreamAlarmClickListener(fragment: DialogFragment) : View.OnClickListener {

        /**
         * Held weakly so the listener does not keep the fragment alive, and clicks after it is
         * gone or detached do nothing.
         */
        private val fragmentRef = WeakReference<DialogFragment>(fragment)

        override fun onClick(view: View) {
            fragmentRef.get()?.let {
                if (it.isAdded) {
                    (it.parentFragment as? SettingsActivity.SettingsFragment)?.let {
                        if (it.prefsWrapper.isProVersion) {
                            it.prefsWrapper.prefs.edit().putInt("com.cytatro.volume_stream",
                                AudioManager.STREAM_ALARM).apply()
                            it.updateStreamSummary(it.getString(R.string.prefs_audio_stream_alarms))
                        } else {
                            val activity = it.activity;
                            if (activity != null) {
                                // Non-pro users get no preference change, so the stored stream
                                // stays as it was.
                                GoProActivity
                                    .startGoProActivity(activity, 4)
                            }
                        }
                    }
                    it.dismiss()
                }
            }
        }
    }

    class AudioStreamNotificationClickListener(fragment: DialogFragment) : View.OnClickListener {

        private val fragmentRef = WeakReference<DialogFragment>(fragment)

        override fun onClick(view: View) {
            fragmentRef.get()?.let {
                if (it.isAdded) {
                    (it.parentFragment as? SettingsActivity.SettingsFragment)?.let {
                        it.prefsWrapper.prefs.edit().putInt("com.cytatro.volume_stream",
                            AudioManager.STREAM_NOTIFICATION).apply()
                        it.updateStreamSummary(it.getString(R.string.prefs_audio_stream_notifications))
                    }
                    it.dismiss()
                }
            }
        }
    }

    /**
     * Holds no state, so one shared instance serves every dialog.
     */
    object AudioStreamCloseListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }
}
