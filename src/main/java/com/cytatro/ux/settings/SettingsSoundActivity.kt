/*
 * Lets the user choose a notification sound for six slots: a main slot 0 and coloured slots 1 to
 * 5. A sound can come from the system ringtone picker or from an in-app file picker. Each row
 * opens a RingtoneDialogFragment numbered 1 to 6, and openFilePicker maps the same 1-based number
 * to request codes 11 to 16, while results on codes 1 to 6 carry a uri in the ringtone picker's
 * extra. onActivityResult turns each result into a uri, copies sounds whose uri mentions external
 * storage into private files through copyToCache, and writes the sound and its name through
 * prefsWrapper. When the storage permission is missing, the picked uri waits in the slot's field
 * and the same request code is reused for the permission request, so onRequestPermissionsResult
 * can finish the save.
 */
package com.cytatro.ux.settings

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.date.Prefs.Settings2
import app.dialog.RingtoneDialogFragment
import app.filter.CompositeFileFilter
import app.contact.SettingsBaseActivity
import app.util.AppUtils
import com.cytatro.filemanager.ui.FilePickerActivity
import com.cytatro.pro.R
import com.cytatro.service.AlarmService
import com.cytatro.service.PlaybackService
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.File
import java.io.FileFilter
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.Serializable

/**
 * Settings screen whose content is the SoundPrefsFragment returned by createFragment.
 */
class SettingsSoundActivity: SettingsBaseActivity() {
    /**
     * Builds a new SoundPrefsFragment on each call, so the fragment holds no state carried over
     * from an earlier instance.
     */
    override fun createFragment(): Fragment = SoundPrefsFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseAnalytics.getInstance(this)
    }

    /**
     * Preference screen for the six sound slots. Slot index s (0 to 5) is what prefsWrapper uses,
     * s + 1 is the dialog and openFilePicker number and the system-picker request code, and s + 11
     * is the file-picker request code. Example: purple is slot 3, dialog 4, request codes 4 and
     * 14.
     */
    class SoundPrefsFragment : PreferenceFragmentCompat() {
        /**
         * Created in onAttach from the host activity. Every read or write of a sound setting goes
         * through it, so onActivityResult, onResume and the permission callback all depend on
         * attach having run first.
         */
        lateinit var prefsWrapper: Settings2

        /**
         * Rows bound by key in onCreateView. updateSummaries writes into all six, so it cannot run
         * before onCreateView has assigned them.
         */
        private lateinit var mainPreference: Preference
        private lateinit var bluePreference: Preference
        private lateinit var redPreference: Preference
        private lateinit var purplePreference: Preference
        private lateinit var orangePreference: Preference
        private lateinit var greenPreference: Preference

        /**
         * Last uri picked per slot from the system picker. It is written before the permission
         * check, so a later permission grant can reuse it. After a copy it holds the private-file
         * uri, while the stored setting keeps the picked uri.
         */
        private var mainUri: Uri? = null
        private var blueUri: Uri? = null
        private var redUri: Uri? = null
        private var purpleUri: Uri? = null
        private var orangeUri: Uri? = null
        private var greenUri: Uri? = null

        /**
         * Shows each slot's stored sound name under its row, reading slots 0 to 5 in the same
         * order as the fields. It runs from onResume and after every file-picker result, including
         * cancelled ones.
         */
        fun updateSummaries(){
            // Index 0 is the main row; indices 1 to 5 follow blue, red, purple, orange and green,
            // the same indices the setters in onActivityResult use.
            mainPreference.summary = prefsWrapper.getNotificationSoundName(0)
            bluePreference.summary = prefsWrapper.getNotificationSoundName(1)
            redPreference.summary = prefsWrapper.getNotificationSoundName(2)
            purplePreference.summary = prefsWrapper.getNotificationSoundName(3)
            orangePreference.summary = prefsWrapper.getNotificationSoundName(4)
            greenPreference.summary = prefsWrapper.getNotificationSoundName(5)
        }

        /**
         * Starts the in-app file picker for one slot, with the filter under the "arg_filter"
         * extra. The id is the 1-based slot number and selects request code 10 + id, so 4 gives 14
         * for purple. An id outside 1 to 6 matches no branch and starts nothing.
         */
        fun openFilePicker(id: Int) {
            when (id) {
                1 -> {
                    val filePickerIntent = Intent(activity, FilePickerActivity::class.java)
                    // AudioFileFilter is the only entry in the list handed to CompositeFileFilter;
                    // every branch below builds the same filter and differs only in the request
                    // code.
                    val filters = ArrayList<FileFilter>()
                    filters.add(AudioFileFilter())
                    val filter = CompositeFileFilter(filters)
                    // The extra is written as a Serializable, which is why AudioFileFilter
                    // implements Serializable.
                    filePickerIntent.putExtra("arg_filter", filter)
                    startActivityForResult(filePickerIntent, CODE_CUSTOM_RINGTONE_MAIN)
                }
                2 -> {
                    val filePickerIntent = Intent(activity, FilePickerActivity::class.java)
                    val filters = ArrayList<FileFilter>()
                    filters.add(AudioFileFilter())
                    val filter = CompositeFileFilter(filters)
                    filePickerIntent.putExtra("arg_filter", filter)
                    startActivityForResult(filePickerIntent, CODE_CUSTOM_RINGTONE_BLUE)
                }
                3 -> {
                    val filePickerIntent = Intent(activity, FilePickerActivity::class.java)
                    val filters = ArrayList<FileFilter>()
                    filters.add(AudioFileFilter())
                    val filter = CompositeFileFilter(filters)
                    filePickerIntent.putExtra("arg_filter", filter)
                    startActivityForResult(filePickerIntent, CODE_CUSTOM_RINGTONE_RED)
                }
                4 -> {
                    val filePickerIntent = Intent(activity, FilePickerActivity::class.java)
                    val filters = ArrayList<FileFilter>()
                    filters.add(AudioFileFilter())
                    val filter = CompositeFileFilter(filters)
                    filePickerIntent.putExtra("arg_filter", filter)
                    startActivityForResult(filePickerIntent, CODE_CUSTOM_RINGTONE_PURPLE)
                }
                5 -> {
                    val filePickerIntent = Intent(activity, FilePickerActivity::class.java)
                    val filters = ArrayList<FileFilter>()
                    filters.add(AudioFileFilter())
                    val filter = CompositeFileFilter(filters)
                    filePickerIntent.putExtra("arg_filter", filter)
                    startActivityForResult(filePickerIntent, CODE_CUSTOM_RINGTONE_ORANGE)
                }
                6 -> {
                    val filePickerIntent = Intent(activity, FilePickerActivity::class.java)
                    val filters = ArrayList<FileFilter>()
                    filters.add(AudioFileFilter())
                    val filter = CompositeFileFilter(filters)
                    filePickerIntent.putExtra("arg_filter", filter)
                    startActivityForResult(filePickerIntent, CODE_CUSTOM_RINGTONE_GREEN)
                }
            }
        }

        /**
         * Handles results from both pickers. Codes 1 to 6 read a uri from the ringtone picker's
         * extra and end with AlarmService.sendAlarm. Codes 11 to 16 read a file path from
         * "result_file_path" and end with updateSummaries. Other codes are ignored.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // Returns early once the fragment is detached, because getRingtone, copyToCache and
            // the permission check all need a Context.
            val activity = activity ?: return
            when (requestCode) {
                CODE_RINGTONE_MAIN -> if (resultCode == Activity.RESULT_OK) {
                    // A null picked uri from the system ringtone picker is its "silent" choice.
                    // That is why the null branch stores the silent sound and sets the silent name.
                    val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                    // Set before the permission check so that the CODE_RINGTONE_MAIN branch of
                    // onRequestPermissionsResult finds the same uri after a grant.
                    mainUri = uri
                    if (uri != null) {
                        // Sounds on external storage are copied to private storage, which needs the storage permission
                        if (uri.toString().contains("external")) {
                            // With the permission held, the save happens at once. Without it,
                            // request code 1 is reused so the grant lands in the matching branch
                            // of onRequestPermissionsResult, which repeats these steps.
                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                val ringtone = RingtoneManager.getRingtone(activity, uri)
                                val title = ringtone.getTitle(activity)
                                // The name is written before the copy, so it does not depend on
                                // whether the copy succeeds.
                                prefsWrapper.setDefaultNotificationSoundName(title)
                                // copyToCache returns the private-file uri, or the picked uri if
                                // copying failed. Only the field takes that result; the next line
                                // stores the picked uri.
                                mainUri = copyToCache(activity, uri, "main_sound_cached")
                                prefsWrapper.setNotificationSound(0, uri.toString())
                            } else requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), CODE_RINGTONE_MAIN)
                        }
                        else {
                            // Uris without "external" are stored as picked, with no permission
                            // check and no copy.
                            val ringtone = RingtoneManager.getRingtone(activity, uri)
                            val title = ringtone.getTitle(activity)
                            prefsWrapper.setDefaultNotificationSoundName(title)
                            prefsWrapper.setNotificationSound(0, uri.toString())
                        }
                    } else {
                        // The silent sound for slot 0 pairs with the localized silent label, so
                        // what plays matches the summary.
                        prefsWrapper.setNotificationSound(0, PlaybackService.silentUri.toString())
                        prefsWrapper.setDefaultNotificationSoundName(getString(R.string.silent))
                    }
                    // Runs after every OK result on this code, including the case where a
                    // permission request was just made and nothing has been stored yet.
                    AlarmService.sendAlarm(activity)
                }
                // Slot 1 follows the main flow, except that names go through AppUtils with the
                // slot index instead of setDefaultNotificationSoundName, and a silent pick is
                // handled as the comment below explains.
                CODE_RINGTONE_BLUE -> if (resultCode == Activity.RESULT_OK) {
                    val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                    blueUri = uri
                    if (uri != null) {
                        if (uri.toString().contains("external")) {
                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                val ringtone = RingtoneManager.getRingtone(activity, uri)
                                AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 1)
                                // Cached as "blue_sound_cached". The file-picker path for slot 1
                                // uses the same file name, so whichever path runs last overwrites
                                // the copy.
                                blueUri = copyToCache(activity, uri, "blue_sound_cached")
                                prefsWrapper.setNotificationSound(1, uri.toString())
                            } else requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), CODE_RINGTONE_BLUE)
                        }
                        else {
                            // Uris without "external" are stored as picked, with no permission
                            // request.
                            val ringtone = RingtoneManager.getRingtone(activity, uri)
                            AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 1)
                            prefsWrapper.setNotificationSound(1, uri.toString())
                        }
                    } else {
                        // For the coloured slots, a silent pick clears the slot's own sound and
                        // lets setSoundName set the slot's label, instead of writing a name
                        // directly.
                        prefsWrapper.setNotificationSound(1, null)
                        AppUtils.setSoundName(this, R.string.prefs_notification_sound_main, "getString(R.string.prefs_notification_sound_main)", prefsWrapper, 1)
                    }
                    AlarmService.sendAlarm(activity)
                }
                // Slot 2 repeats the blue flow, with cache file "red_sound_cached" and request
                // code 3 reused for the permission request.
                CODE_RINGTONE_RED -> if (resultCode == Activity.RESULT_OK) {
                    val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                    redUri = uri
                    if (uri != null) {
                        if (uri.toString().contains("external")) {
                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                val ringtone = RingtoneManager.getRingtone(activity, uri)
                                AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 2)
                                redUri = copyToCache(activity, uri, "red_sound_cached")
                                prefsWrapper.setNotificationSound(2, uri.toString())
                            } else requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), CODE_RINGTONE_RED)
                        }
                        else {
                            val ringtone = RingtoneManager.getRingtone(activity, uri)
                            AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 2)
                            prefsWrapper.setNotificationSound(2, uri.toString())
                        }
                    } else {
                        prefsWrapper.setNotificationSound(2, null)
                        AppUtils.setSoundName(this, R.string.prefs_notification_sound_main, "getString(R.string.prefs_notification_sound_main)", prefsWrapper, 2)
                    }
                    AlarmService.sendAlarm(activity)
                }
                // Slot 3 repeats the blue flow, with cache file "purple_sound_cached" and request
                // code 4 reused for the permission request.
                CODE_RINGTONE_PURPLE -> if (resultCode == Activity.RESULT_OK) {
                    val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                    purpleUri = uri
                    if (uri != null) {
                        if (uri.toString().contains("external")) {
                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                val ringtone = RingtoneManager.getRingtone(activity, uri)
                                AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 3)
                                purpleUri = copyToCache(activity, uri, "purple_sound_cached")
                                prefsWrapper.setNotificationSound(3, uri.toString())
                            } else requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), CODE_RINGTONE_PURPLE)
                        }
                        else {
                            val ringtone = RingtoneManager.getRingtone(activity, uri)
                            AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 3)
                            prefsWrapper.setNotificationSound(3, uri.toString())
                        }
                    } else {
                        prefsWrapper.setNotificationSound(3, null)
                        AppUtils.setSoundName(this, R.string.prefs_notification_sound_main, "getString(R.string.prefs_notification_sound_main)", prefsWrapper, 3)
                    }
                    AlarmService.sendAlarm(activity)
                }
                // Slot 4 repeats the blue flow, with cache file "orange_sound_cached" and request
                // code 5 reused for the permission request.
                CODE_RINGTONE_ORANGE -> if (resultCode == Activity.RESULT_OK) {
                    val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                    orangeUri = uri
                    if (uri != null) {
                        if (uri.toString().contains("external")) {
                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                val ringtone = RingtoneManager.getRingtone(activity, uri)
                                AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 4)
                                orangeUri = copyToCache(activity, uri, "orange_sound_cached")
                                prefsWrapper.setNotificationSound(4, uri.toString())
                            } else requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), CODE_RINGTONE_ORANGE)
                        }
                        else {
                            val ringtone = RingtoneManager.getRingtone(activity, uri)
                            AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 4)
                            prefsWrapper.setNotificationSound(4, uri.toString())
                        }
                    } else {
                        prefsWrapper.setNotificationSound(4, null)
                        AppUtils.setSoundName(this, R.string.prefs_notification_sound_main, "getString(R.string.prefs_notification_sound_main)", prefsWrapper, 4)
                    }
                    AlarmService.sendAlarm(activity)
                }
                // Slot 5 repeats the blue flow, with cache file "green_sound_cached" and request
                // code 6 reused for the permission request.
                CODE_RINGTONE_GREEN -> if (resultCode == Activity.RESULT_OK) {
                    val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                    greenUri = uri
                    if (uri != null) {
                        if (uri.toString().contains("external")) {
                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                val ringtone = RingtoneManager.getRingtone(activity, uri)
                                AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 5)
                                greenUri = copyToCache(activity, uri, "green_sound_cached")
                                prefsWrapper.setNotificationSound(5, uri.toString())
                            } else requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), CODE_RINGTONE_GREEN)
                        }
                        else {
                            val ringtone = RingtoneManager.getRingtone(activity, uri)
                            AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 5)
                            prefsWrapper.setNotificationSound(5, uri.toString())
                        }
                    } else {
                        prefsWrapper.setNotificationSound(5, null)
                        AppUtils.setSoundName(this, R.string.prefs_notification_sound_main, "getString(R.string.prefs_notification_sound_main)", prefsWrapper, 5)
                    }
                    AlarmService.sendAlarm(activity)
                }
                // File-picker result for slot 0. The chosen file is used only when prefsWrapper
                // reports the pro version; otherwise GoProActivity is started and nothing is
                // stored. A cancelled pick skips both, and the summaries are refreshed in every
                // case.
                CODE_CUSTOM_RINGTONE_MAIN -> {
                    if (resultCode == Activity.RESULT_OK) {
                        if (prefsWrapper.isProVersion) {
                            val filePath = data?.getStringExtra("result_file_path")
                            var uri: Uri? = if (filePath == null) null else Uri.fromFile(File(filePath))
                            // This path has no permission check: the copy is attempted directly.
                            // Unlike the ringtone codes, the uri returned by copyToCache is what
                            // gets stored.
                            if (uri != null && uri.toString().contains("external")) {
                                val ringtone = RingtoneManager.getRingtone(activity, uri)
                                prefsWrapper.setDefaultNotificationSoundName(ringtone.getTitle(activity))
                                // If the copy fails, copyToCache returns the file uri itself, so
                                // the stored value falls back to the picked file.
                                uri = copyToCache(activity, uri, "main_sound_cached")
                                prefsWrapper.setNotificationSound(0, uri.toString())
                            } else {
                                // Paths without "external" keep their file uri, and the stored
                                // string is built from it directly.
                                val ringtone = RingtoneManager.getRingtone(activity, uri)
                                prefsWrapper.setDefaultNotificationSoundName(ringtone.getTitle(activity))
                                prefsWrapper.setNotificationSound(0, "$uri")
                            }
                        } else {
                            GoProActivity.startGoProActivity(activity, 3)
                        }
                    }
                    updateSummaries()
                }
                // Slot 1 version of the file-picker flow. The name is written through AppUtils,
                // the sound is cached as "blue_sound_cached", and the pro check and the summary
                // refresh match the main slot.
                CODE_CUSTOM_RINGTONE_BLUE -> {
                    if (resultCode == Activity.RESULT_OK) {
                        if (prefsWrapper.isProVersion) {
                            val filePath = data?.getStringExtra("result_file_path")
                            var uri: Uri? = if (filePath == null) null else Uri.fromFile(File(filePath))
                            if (uri != null && uri.toString().contains("external")) {
                                val ringtone = RingtoneManager.getRingtone(activity, uri)
                                AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 1)
                                uri = copyToCache(activity, uri, "blue_sound_cached")
                                prefsWrapper.setNotificationSound(1, uri.toString())
                            } else {
                                val ringtone = RingtoneManager.getRingtone(activity, uri)
                                AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 1)
                                prefsWrapper.setNotificationSound(1, "$uri")
                            }
                        } else GoProActivity.startGoProActivity(activity, 3)
                    }
                    updateSummaries()
                }
                // Slot 2 version of the file-picker flow, caching as "red_sound_cached".
                CODE_CUSTOM_RINGTONE_RED -> {
                    if (resultCode == Activity.RESULT_OK) {
                        if (prefsWrapper.isProVersion) {
                            val filePath = data?.getStringExtra("result_file_path")
                            var uri: Uri? = if (filePath == null) null else Uri.fromFile(File(filePath))
                            if (uri != null && uri.toString().contains("external")) {
                                val ringtone = RingtoneManager.getRingtone(activity, uri)
                                AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 2)
                                uri = copyToCache(activity, uri, "red_sound_cached")
                                prefsWrapper.setNotificationSound(2, uri.toString())
                            } else {
                                val ringtone = RingtoneManager.getRingtone(activity, uri)
                                AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 2)
                                prefsWrapper.setNotificationSound(2, "$uri")
                            }
                        } else {
                            GoProActivity.startGoProActivity(activity, 3)
                        }
                    }
                    updateSummaries()
                }
                // Slot 3 version of the file-picker flow, caching as "purple_sound_cached".
                CODE_CUSTOM_RINGTONE_PURPLE -> {
                    if (resultCode == Activity.RESULT_OK) {
                        if (prefsWrapper.isProVersion) {
                            val filePath = data?.getStringExtra("result_file_path")
                            var uri: Uri? = if (filePath == null) null else Uri.fromFile(File(filePath))
                            if (uri != null && uri.toString().contains("external")) {
                                val ringtone = RingtoneManager.getRingtone(activity, uri)
                                AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 3)
                                uri = copyToCache(activity, uri, "purple_sound_cached")
                                prefsWrapper.setNotificationSound(3, uri.toString())
                            } else {
                                val ringtone = RingtoneManager.getRingtone(activity, uri)
                                AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 3)
                                prefsWrapper.setNotificationSound(3, uri?.toString())
                            }
                        } else {
                            GoProActivity.startGoProActivity(activity, 3)
                        }
                    }
                    updateSummaries()
                }
                // Slot 4 version of the file-picker flow, caching as "orange_sound_cached".
                CODE_CUSTOM_RINGTONE_ORANGE -> {
                    if (resultCode == Activity.RESULT_OK) {
                        if (prefsWrapper.isProVersion) {
                            val filePath = data?.getStringExtra("result_file_path")
                            var uri: Uri? = if (filePath == null) null else Uri.fromFile(File(filePath))
                            if (uri != null && uri.toString().contains("external")) {
                                val ringtone = RingtoneManager.getRingtone(activity, uri)
                                AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 4)
                                uri = copyToCache(activity, uri, "orange_sound_cached")
                                prefsWrapper.setNotificationSound(4, uri.toString())
                            } else {
                                val ringtone = RingtoneManager.getRingtone(activity, uri)
                                AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 4)
                                prefsWrapper.setNotificationSound(4, "$uri")
                            }
                        } else {
                            GoProActivity.startGoProActivity(activity, 3)
                        }

                    }
                    updateSummaries()
                }
                // Slot 5 version of the file-picker flow, caching as "green_sound_cached".
                CODE_CUSTOM_RINGTONE_GREEN -> {
                    if (resultCode == Activity.RESULT_OK) {
                        if (prefsWrapper.isProVersion) {
                            val filePath = data?.getStringExtra("result_file_path")
                            var uri: Uri? = if (filePath == null) null else Uri.fromFile(File(filePath))
                            if (uri != null && uri.toString().contains("external")) {
                                val ringtone = RingtoneManager.getRingtone(activity, uri)
                                AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 5)
                                uri = copyToCache(activity, uri, "green_sound_cached")
                                prefsWrapper.setNotificationSound(5, uri.toString())
                            } else {
                                val ringtone = RingtoneManager.getRingtone(activity, uri)
                                AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 5)
                                prefsWrapper.setNotificationSound(5, "$uri")
                            }
                        } else {
                            GoProActivity.startGoProActivity(activity, 3)
                        }
                    }
                    updateSummaries()
                }
            }
        }

        /**
         * Creates prefsWrapper from the host activity as soon as the fragment is attached, before
         * onCreate, onCreateView or any result callback can touch it.
         */
        override fun onAttach(context: Context) {
            super.onAttach(context)
            activity?.let { prefsWrapper = Settings2(it) }
        }

        /**
         * Binds the six rows and sets their click listeners. PreferenceFragmentCompat inflates the
         * preferences through onCreatePreferences during onCreate, so findPreference can find them
         * here. A key missing from R.xml.preferences_sound makes the !! throw.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = super.onCreateView(inflater, container, savedInstanceState)
            // Keys map to slots in order: notification_sound2 is slot 0, then blue, red, purple,
            // orange and green are slots 1 to 5.
            mainPreference = findPreference("notification_sound2")!!
            mainPreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Each listener builds a dialog with the 1-based slot number and shows it in the
                // child fragment manager, using that number as the tag. Returning true marks the
                // click as handled.
                val fragment = RingtoneDialogFragment.newInstance(1)
                fragment.show(childFragmentManager, "1")
                true
            }
            bluePreference = findPreference("notification_sound_blue")!!
            bluePreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val fragment = RingtoneDialogFragment.newInstance(2)
                fragment.show(childFragmentManager, "2")
                true
            }
            redPreference = findPreference("notification_sound_red")!!
            redPreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val fragment = RingtoneDialogFragment.newInstance(3)
                fragment.show(childFragmentManager, "3")
                true
            }
            purplePreference = findPreference("notification_sound_purple")!!
            purplePreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val fragment = RingtoneDialogFragment.newInstance(4)
                fragment.show(childFragmentManager, "4")
                true
            }
            orangePreference = findPreference("notification_sound_orange")!!
            orangePreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val fragment = RingtoneDialogFragment.newInstance(5)
                fragment.show(childFragmentManager, "5")
                true
            }
            greenPreference = findPreference("notification_sound_green")!!
            greenPreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val fragment = RingtoneDialogFragment.newInstance(6)
                fragment.show(childFragmentManager, "6")
                true
            }
            return view
        }

        /**
         * Finishes work that waited for the storage permission. Codes 1 to 6 reuse the uri held in
         * the slot's field; codes 11 to 16 reopen the file picker with id code minus 10. For
         * example, 13 calls openFilePicker(3), which uses request code 13 again.
         */
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            when (requestCode) {
                // Only the first entry is checked, matching the single permission requested. An
                // empty array, which Android delivers when the request is cancelled, counts as a
                // denial and changes nothing.
                CODE_RINGTONE_MAIN -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val activity = activity
                    if (activity != null) {
                        // If mainUri is null, nothing is saved and no alarm is sent.
                        mainUri?.let { uri ->
                            val ringtone = RingtoneManager.getRingtone(activity, uri)
                            val title = ringtone.getTitle(activity)
                            prefsWrapper.setDefaultNotificationSoundName(title)
                            // Same writes as the granted branch of onActivityResult, then
                            // sendAlarm, so a late grant ends with the same stored setting as an
                            // immediate one.
                            mainUri = copyToCache(activity, uri, "main_sound_cached")
                            prefsWrapper.setNotificationSound(0, uri.toString())
                            AlarmService.sendAlarm(activity)
                        }
                    }
                }
                // Slot 1 version using blueUri and "blue_sound_cached"; the red, purple, orange
                // and green branches below repeat it for slots 2 to 5 with their own fields and
                // file names.
                CODE_RINGTONE_BLUE -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val activity = activity
                    if (activity != null) {
                        blueUri?.let { uri ->
                            val ringtone = RingtoneManager.getRingtone(activity, uri)
                            AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 1)
                            blueUri = copyToCache(activity, uri, "blue_sound_cached")
                            prefsWrapper.setNotificationSound(1, uri.toString())
                            AlarmService.sendAlarm(activity)
                        }
                    }
                }
                CODE_RINGTONE_RED -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val activity = activity
                    if (activity != null) {
                        redUri?.let { uri ->
                            val ringtone = RingtoneManager.getRingtone(activity, uri)
                            AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 2)
                            redUri = copyToCache(activity, uri, "red_sound_cached")
                            prefsWrapper.setNotificationSound(2, uri.toString())
                            AlarmService.sendAlarm(activity)
                        }
                    }
                }
                CODE_RINGTONE_PURPLE -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val activity = activity
                    if (activity != null) {
                        purpleUri?.let { uri ->
                            val ringtone = RingtoneManager.getRingtone(activity, uri)
                            AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 3)
                            purpleUri = copyToCache(activity, uri, "purple_sound_cached")
                            prefsWrapper.setNotificationSound(3, uri.toString())
                            AlarmService.sendAlarm(activity)
                        }
                    }
                }
                CODE_RINGTONE_ORANGE -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val activity = activity
                    if (activity != null) {
                        orangeUri?.let { uri ->
                            val ringtone = RingtoneManager.getRingtone(activity, uri)
                            AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 4)
                            orangeUri = copyToCache(activity, uri, "orange_sound_cached")
                            prefsWrapper.setNotificationSound(4, uri.toString())
                            AlarmService.sendAlarm(activity)
                        }
                    }
                }
                CODE_RINGTONE_GREEN -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val activity = activity
                    if (activity != null) {
                        greenUri?.let { uri ->
                            val ringtone = RingtoneManager.getRingtone(activity, uri)
                            AppUtils.setSoundNameFromRingtone(ringtone, activity, "ringtone.getTitle(activity)", prefsWrapper, 5)
                            greenUri = copyToCache(activity, uri, "green_sound_cached")
                            prefsWrapper.setNotificationSound(5, uri.toString())
                            AlarmService.sendAlarm(activity)
                        }
                    }
                }
                // After a grant the picker is reopened for the matching slot; after a denial
                // nothing is launched and the stored sound stays as it was.
                CODE_CUSTOM_RINGTONE_MAIN -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) openFilePicker(1)
                CODE_CUSTOM_RINGTONE_BLUE -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) openFilePicker(2)
                CODE_CUSTOM_RINGTONE_RED -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) openFilePicker(3)
                CODE_CUSTOM_RINGTONE_PURPLE -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) openFilePicker(4)
                CODE_CUSTOM_RINGTONE_ORANGE -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) openFilePicker(5)
                CODE_CUSTOM_RINGTONE_GREEN ->  if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) openFilePicker(6)
            }
        }

        /**
         * Refreshes the summaries whenever the screen resumes. The ringtone-picker codes do not
         * call updateSummaries themselves, so their new names show through this refresh.
         */
        override fun onResume() {
            super.onResume()
            updateSummaries()
        }

        /**
         * Points the preference manager at the private shared-preferences file "PREFS" before
         * inflating, so the rows in R.xml.preferences_sound read and write that file.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            preferenceManager.sharedPreferencesName = "PREFS"
            preferenceManager.sharedPreferencesMode = Context.MODE_PRIVATE
            addPreferencesFromResource(R.xml.preferences_sound)
        }

        /**
         * Request codes 1 to 6 serve the system ringtone picker and the permission requests it
         * triggers; 11 to 16 serve the file picker. The two ranges must stay distinct, because
         * both callbacks dispatch on the bare code.
         */
        companion object {
            private const val CODE_RINGTONE_MAIN = 1
            private const val CODE_RINGTONE_BLUE = 2
            private const val CODE_RINGTONE_RED = 3
            private const val CODE_RINGTONE_PURPLE = 4
            private const val CODE_RINGTONE_ORANGE = 5
            private const val CODE_RINGTONE_GREEN = 6
            private const val CODE_CUSTOM_RINGTONE_MAIN = 11
            private const val CODE_CUSTOM_RINGTONE_BLUE = 12
            private const val CODE_CUSTOM_RINGTONE_RED = 13
            private const val CODE_CUSTOM_RINGTONE_PURPLE = 14
            private const val CODE_CUSTOM_RINGTONE_ORANGE = 15
            private const val CODE_CUSTOM_RINGTONE_GREEN = 16

            // Copies the sound into the app's private files; returns the original uri if copying fails
            private fun copyToCache(context: Context, uri: Uri, filename: String): Uri {
                // Copies in 1024-byte chunks: a 2500-byte sound is read as 1024, 1024 and 452
                // bytes, and then read returns -1. internalUri is set only after the whole copy
                // finishes, so an IOException at any step leaves it null.
                var internalUri: Uri? = null
                var output: FileOutputStream? = null
                var input: InputStream? = null
                try {
                    // Private mode replaces any earlier file with the same name, so each cache
                    // name holds one copy, and the next pick for that slot overwrites it.
                    output = context.openFileOutput(filename, Context.MODE_PRIVATE)
                    input = context.contentResolver.openInputStream(uri)
                    val buffer = ByteArray(1024)
                    var len = input!!.read(buffer)
                    while (len != -1) {
                        output!!.write(buffer, 0, len)
                        len = input.read(buffer)
                    }
                    internalUri = Uri.fromFile(context.getFileStreamPath(filename))
                } catch (e: IOException) {
                } finally {
                    // Both streams are closed whether or not the copy succeeded. Errors while
                    // closing are ignored and do not change the returned uri.
                    try {
                        output?.close()
                        input?.close()
                    } catch (ioe: IOException) {
                        // eat exception
                    }
                }
                // Falls back to the caller's uri, so the result is never null.
                return internalUri ?: uri
            }
        }
    }

    /**
     * File filter handed to the picker. Serializable lets it travel inside the filter placed in
     * the picker intent's extra.
     */
    class AudioFileFilter : FileFilter, Serializable {
        companion object {
            /**
             * Suffixes are matched case-sensitively against the full path, so song.mp3 passes,
             * while song.MP3 and song.flac do not.
             */
            private val audioExtensions = arrayOf(".mp3", ".ogg", ".wav")
        }

        override fun accept(file: File): Boolean {
            // Directories always pass, so folders are never filtered out of the picker's listing.
            if (file.isDirectory) return true
            for (ext in audioExtensions) if (file.path.endsWith(ext)) return true
            return false
        }
    }

    companion object {
        private val TAG = SettingsSoundActivity::class.java.simpleName
    }
}
