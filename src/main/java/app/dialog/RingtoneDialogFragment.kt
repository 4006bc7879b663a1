/*
 * Shows a sound-source dialog for one notification-sound slot, chosen by an integer passed through
 * newInstance and read back in onCreate. onCreateDialog hands that integer to four click
 * listeners: silent, default, system picker and custom file. Each listener finds the dialog's
 * parent SoundPrefsFragment and either writes a sound URI and name through its prefsWrapper or
 * starts an activity or permission request on it. Every listener then dismisses the dialog. The
 * parent is found only with getParentFragment, so the dialog does nothing useful unless it is
 * shown from that fragment's child fragment manager.
 */
package app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.date.Prefs
import app.util.AppUtils
import com.cytatro.pro.R
import com.cytatro.service.PlaybackService
import com.cytatro.ux.settings.SettingsSoundActivity
import java.lang.ref.WeakReference

class RingtoneDialogFragment : DialogFragment() {

	/**
	 * Slot selector, expected in 1..6; each listener maps it to a storage index, request code or
	 * file-picker argument. It stays 0 when no arguments were set, and then no listener branch
	 * matches.
	 */
	private var choice: Int = 0

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Arguments survive re-creation, so reading them here restores the choice after a
		// configuration change.
		this.choice = this.getArguments()?.getInt("extra_code") ?: 0
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		// Each listener gets its own copy of choice at build time; changing the field later does
		// not reach them.
		val silentListener = SilentRingtoneListener(this, this.choice)
		val defaultListener = DefaultRingtoneListener(this, this.choice)
		val systemListener = SystemRingtoneListener(this, this.choice)
		val customListener = CustomRingtoneListener(this, this.choice)
		val activity = this.getActivity()
		val builder = AlertDialog.Builder(activity)
		builder.setTitle(R.string.prefs_notification_sound)
		// Inflating with the builder's context applies the dialog theme, and the null parent means
		// no layout params come from a container.
		val dialogView = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_ringtones, null as ViewGroup?)
		builder.setView(dialogView)
		dialogView.findViewById<TextView>(R.id.dialog_ringtone_silent).setOnClickListener(silentListener)
		dialogView.findViewById<TextView>(R.id.dialog_ringtone_default).setOnClickListener(defaultListener)
		dialogView.findViewById<TextView>(R.id.dialog_ringtone_system).setOnClickListener(systemListener)
		val customRingtoneView = dialogView.findViewById<TextView>(R.id.dialog_ringtone_custom)
		customRingtoneView.setOnClickListener(customListener)
		// A second getActivity call; the null check guards the preference read if the fragment is
		// already detached.
		val context = this.getActivity()
		if (context != null) {
			val prefs = Prefs.Settings2(context)
			// Custom sounds are a pro feature
			if (!prefs.isProVersion) {
				// Only an icon is added here; clicks still reach CustomRingtoneListener whatever
				// the pro flag says.
				customRingtoneView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_go_pro, 0, 0, 0)
			}
		}

		// The four row click handlers do the work, so the dialog has no positive or negative
		// buttons.
		return builder.create()
	}

	/**
	 * Writes the silent URI into the chosen slot. It holds the dialog weakly so a pending click
	 * cannot keep a destroyed fragment alive.
	 */
	class SilentRingtoneListener(fragment: DialogFragment, choice: Int) : View.OnClickListener {

		private val fragmentRef: WeakReference<DialogFragment?>;
		private val choice: Int;

		init {
			this.fragmentRef = WeakReference<DialogFragment?>(fragment);
			this.choice = choice;
		}

		override fun onClick(v: View) {
			val fragment = this.fragmentRef.get();
			// When the fragment is gone or detached, the click is ignored and the dialog is not
			// dismissed either.
			if (fragment != null && fragment.isAdded()) {
				val parent = fragment.getParentFragment();
				val prefsFragment = if (parent is SettingsSoundActivity.SoundPrefsFragment) parent else null;
				if (prefsFragment != null) {
					val activity = prefsFragment.getActivity();
					// Unlike DefaultRingtoneListener, nothing is written unless the parent still
					// has an activity.
					if (activity != null) {
						// Storage index is choice minus one: choice 4 writes index 3 and passes 3
						// to setSoundName. Only choice 1 stores its name through
						// setDefaultNotificationSoundName.
						when (this.choice) {
							1 -> {
								prefsFragment.prefsWrapper.setNotificationSound(0, PlaybackService.silentUri.toString());
								prefsFragment.prefsWrapper.setDefaultNotificationSoundName(prefsFragment.getString(R.string.silent));
							}
							2 -> {
								prefsFragment.prefsWrapper.setNotificationSound(1, PlaybackService.silentUri.toString());
								AppUtils.setSoundName(prefsFragment, R.string.silent, "getString(R.string.silent)", prefsFragment.prefsWrapper, 1);
							}
							3 -> {
								prefsFragment.prefsWrapper.setNotificationSound(2, PlaybackService.silentUri.toString());
								AppUtils.setSoundName(prefsFragment, R.string.silent, "getString(R.string.silent)", prefsFragment.prefsWrapper, 2);
							}
							4 -> {
								prefsFragment.prefsWrapper.setNotificationSound(3, PlaybackService.silentUri.toString());
								AppUtils.setSoundName(prefsFragment, R.string.silent, "getString(R.string.silent)", prefsFragment.prefsWrapper, 3);
							}
							5 -> {
								prefsFragment.prefsWrapper.setNotificationSound(4, PlaybackService.silentUri.toString());
								AppUtils.setSoundName(prefsFragment, R.string.silent, "getString(R.string.silent)", prefsFragment.prefsWrapper, 4);
							}
							6 -> {
								prefsFragment.prefsWrapper.setNotificationSound(5, PlaybackService.silentUri.toString());
								AppUtils.setSoundName(prefsFragment, R.string.silent, "getString(R.string.silent)", prefsFragment.prefsWrapper, 5);
							}
						}
						// Runs for any choice, even one outside 1..6 that wrote nothing, so the
						// summaries always refresh after a click.
						prefsFragment.updateSummaries();
					}
				}
				// Dismissal happens whether or not the parent was a SoundPrefsFragment.
				fragment.dismiss();
			}
		}
	}

	/**
	 * Same mapping as the silent listener, but with the ringtone URI and the by_default label, and
	 * with no activity check before writing.
	 */
	class DefaultRingtoneListener(fragment: DialogFragment, choice: Int) : View.OnClickListener {

		private val fragmentRef: WeakReference<DialogFragment?>;
		private val choice: Int;

		init {
			this.fragmentRef = WeakReference<DialogFragment?>(fragment);
			this.choice = choice;
		}

		override fun onClick(v: View) {
			val fragment = this.fragmentRef.get();
			if (fragment != null && fragment.isAdded()) {
				val parent = fragment.getParentFragment();
				val prefsFragment = if (parent is SettingsSoundActivity.SoundPrefsFragment) parent else null;
				if (prefsFragment != null) {
					when (this.choice) {
						1 -> {
							prefsFragment.prefsWrapper.setNotificationSound(0, PlaybackService.ringtoneUri.toString());
							prefsFragment.prefsWrapper.setDefaultNotificationSoundName(prefsFragment.getString(R.string.by_default));
						}
						2 -> {
							prefsFragment.prefsWrapper.setNotificationSound(1, PlaybackService.ringtoneUri.toString());
							AppUtils.setSoundName(prefsFragment, R.string.by_default, "getString(R.string.by_default)", prefsFragment.prefsWrapper, 1);
						}
						3 -> {
							prefsFragment.prefsWrapper.setNotificationSound(2, PlaybackService.ringtoneUri.toString());
							AppUtils.setSoundName(prefsFragment, R.string.by_default, "getString(R.string.by_default)", prefsFragment.prefsWrapper, 2);
						}
						4 -> {
							prefsFragment.prefsWrapper.setNotificationSound(3, PlaybackService.ringtoneUri.toString());
							AppUtils.setSoundName(prefsFragment, R.string.by_default, "getString(R.string.by_default)", prefsFragment.prefsWrapper, 3);
						}
						5 -> {
							prefsFragment.prefsWrapper.setNotificationSound(4, PlaybackService.ringtoneUri.toString());
							AppUtils.setSoundName(prefsFragment, R.string.by_default, "getString(R.string.by_default)", prefsFragment.prefsWrapper, 4);
						}
						6 -> {
							prefsFragment.prefsWrapper.setNotificationSound(5, PlaybackService.ringtoneUri.toString());
							AppUtils.setSoundName(prefsFragment, R.string.by_default, "getString(R.string.by_default)", prefsFragment.prefsWrapper, 5);
						}
					}
					// Refreshes the summaries after the write, so the new label shows without
					// reopening the screen.
					prefsFragment.updateSummaries();
				}
				fragment.dismiss();
			}
		}
	}

	/**
	 * Opens the system ringtone picker for the chosen slot. The pick comes back as an activity
	 * result on the parent fragment, not on this dialog.
	 */
	class SystemRingtoneListener(fragment: DialogFragment, choice: Int) : View.OnClickListener {

		private val fragmentRef: WeakReference<DialogFragment?>;
		private val choice: Int;

		init {
			this.fragmentRef = WeakReference<DialogFragment?>(fragment);
			this.choice = choice;
		}

		override fun onClick(v: View) {
			val fragment = this.fragmentRef.get();
			if (fragment != null && fragment.isAdded()) {
				val parent = fragment.getParentFragment();
				val prefsFragment = if (parent is SettingsSoundActivity.SoundPrefsFragment) parent else null;
				if (prefsFragment != null) {
					var intent: Intent;
					when (this.choice) {
						1 -> {
							// Hiding silent and default in the picker leaves those two choices to
							// the dialog's own rows.
							intent = Intent("android.intent.action.RINGTONE_PICKER");
							intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", false);
							intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", false);
							// TYPE_ALL lists ringtones, notification sounds and alarms together.
							intent.putExtra("android.intent.extra.ringtone.TYPE", RingtoneManager.TYPE_ALL);
							// The request code equals choice (1..6), so the parent's result
							// handler can tell which slot the picked URI belongs to.
							prefsFragment.startActivityForResult(intent, 1);
						}
						2 -> {
							intent = Intent("android.intent.action.RINGTONE_PICKER");
							intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", false);
							intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", false);
							intent.putExtra("android.intent.extra.ringtone.TYPE", RingtoneManager.TYPE_ALL);
							prefsFragment.startActivityForResult(intent, 2);
						}
						3 -> {
							intent = Intent("android.intent.action.RINGTONE_PICKER");
							intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", false);
							intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", false);
							intent.putExtra("android.intent.extra.ringtone.TYPE", RingtoneManager.TYPE_ALL);
							prefsFragment.startActivityForResult(intent, 3);
						}
						4 -> {
							intent = Intent("android.intent.action.RINGTONE_PICKER");
							intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", false);
							intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", false);
							intent.putExtra("android.intent.extra.ringtone.TYPE", RingtoneManager.TYPE_ALL);
							prefsFragment.startActivityForResult(intent, 4);
						}
						5 -> {
							intent = Intent("android.intent.action.RINGTONE_PICKER");
							intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", false);
							intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", false);
							intent.putExtra("android.intent.extra.ringtone.TYPE", RingtoneManager.TYPE_ALL);
							prefsFragment.startActivityForResult(intent, 5);
						}
						6 -> {
							intent = Intent("android.intent.action.RINGTONE_PICKER");
							intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", false);
							intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", false);
							intent.putExtra("android.intent.extra.ringtone.TYPE", RingtoneManager.TYPE_ALL);
							prefsFragment.startActivityForResult(intent, 6);
						}
					}
				}
				// Dismissing right after starting the picker is fine because the result goes to
				// prefsFragment, which outlives this dialog.
				fragment.dismiss();
			}
		}
	}

	/**
	 * Opens a file picker for the slot, but first asks for storage permission if it is not already
	 * granted.
	 */
	class CustomRingtoneListener(fragment: DialogFragment, choice: Int) : View.OnClickListener {

		private val fragmentRef: WeakReference<DialogFragment?>;
		private val choice: Int;

		init {
			this.fragmentRef = WeakReference<DialogFragment?>(fragment);
			this.choice = choice;
		}

		override fun onClick(v: View) {
			val fragment = this.fragmentRef.get();
			if (fragment != null && fragment.isAdded()) {
				val parent = fragment.getParentFragment();
				val prefsFragment = if (parent is SettingsSoundActivity.SoundPrefsFragment) parent else null;
				if (prefsFragment != null) {
					// Copied into a local so the permission branch and the picker call use the
					// same value.
					val choice = this.choice;
					val activity = prefsFragment.getActivity();
					// Without storage permission, ask for it; request codes 11..16 stand for choices 1..6
					if (activity == null || ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
						// The permission result arrives at
						// prefsFragment.onRequestPermissionsResult with code 10 plus choice;
						// choice 3 gives 13.
						when (choice) {
							1 -> {
								prefsFragment.requestPermissions(arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), 11)
							}
							2 -> {
								prefsFragment.requestPermissions(arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), 12)
							}
							3 -> {
								prefsFragment.requestPermissions(arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), 13)
							}
							4 -> {
								prefsFragment.requestPermissions(arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), 14)
							}
							5 -> {
								prefsFragment.requestPermissions(arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), 15)
							}
							6 -> {
								prefsFragment.requestPermissions(arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), 16)
							}
						}
					} else {
						// With permission granted, the slot number goes straight to the parent's
						// picker, with no request-code offset.
						prefsFragment.openFilePicker(choice);
					}
				}
				// The dialog closes before the permission prompt or picker answers, so any
				// follow-up has to be handled by prefsFragment.
				fragment.dismiss();
			}
		}
	}

	companion object {

		@JvmStatic
		fun newInstance(choice: Int): RingtoneDialogFragment {
			val fragment = RingtoneDialogFragment()
			val bundle = Bundle()
			// The key must match the one read in onCreate, or the choice falls back to 0.
			bundle.putInt("extra_code", choice)
			fragment.setArguments(bundle)
			return fragment
		}
	}
}
