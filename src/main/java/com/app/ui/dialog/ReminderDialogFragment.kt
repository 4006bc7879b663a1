/*
 * Builds an AlertDialog from string arguments, showing each part only when its argument is
 * present, and reports the positive button through a ViewModel held by the activity. The neutral
 * and negative buttons only close the dialog. show fills in the message, the OK label and Cancel,
 * and stores the request code as the fragment's tag; confirm turns that tag back into the number
 * it posts.
 */
package com.app.ui.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.reminder.list.GsonFragment
import com.app.util.Resource
import com.cytatro.io.model.Bzzz

/**
 * A confirmation dialog with the arguments of app.dialog.ConfirmDialogFragment that answers its
 * activity through [DialogViewModel]: OK on a dialog holding a reminder ("extra_reminder", JSON)
 * confirms that reminder, OK on any other confirms the request code held in its tag.
 */
class ReminderDialogFragment : DialogFragment() {

    class DialogViewModel : ViewModel() {
        @JvmField val positiveClicks = MutableLiveData<Resource<Int>>()
        @JvmField val reminderConfirmed = MutableLiveData<Resource<Bzzz>>()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val builder = AlertDialog.Builder(activity)
        args.getString("extra_title")?.let { builder.setTitle(it) }
        args.getString("extra_message")?.let { builder.setMessage(it) }
        args.getString("extra_positive_btn")?.let { builder.setPositiveButton(it) { _, _ -> confirm() } }
        args.getString("extra_neutral_btn")?.let { builder.setNeutralButton(it, null) }
        args.getString("extra_negative_btn")?.let { builder.setNegativeButton(it, null) }
        return builder.create()
    }

    private fun confirm() {
        // Fetched from the activity at click time, so the answer reaches the activity's observers
        // after this fragment is gone; each value is a Resource, handled once.
        val viewModel = ViewModelProvider(requireActivity()).get(DialogViewModel::class.java)
        val json = requireArguments().getString("extra_reminder")
        if (json != null) {
            viewModel.reminderConfirmed.value = Resource(GsonFragment.deserializeGson.fromJson(json, Bzzz::class.java))
        } else {
            // The tag is the request code that show used, e.g. "3" gives 3. Without a tag, 0 is
            // posted, and a tag that is not a number makes toInt throw.
            viewModel.positiveClicks.value = Resource((tag ?: "0").toInt())
        }
    }

    companion object {
        fun show(activity: FragmentActivity, requestCode: Int, message: Int, positiveButton: Int) {
            val dialog = ReminderDialogFragment()
            val args = Bundle()
            args.putString("extra_message", activity.getString(message))
            args.putString("extra_positive_btn", activity.getString(positiveButton))
            args.putString("extra_negative_btn", activity.getString(android.R.string.cancel))
            dialog.arguments = args
            dialog.show(activity.supportFragmentManager, requestCode.toString())
        }
    }
}
