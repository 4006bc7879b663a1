/*
 * Shared helpers for the dialog fragments: they build and show ConfirmDialogFragment instances
 * whose texts travel in a Bundle, prepare NumberPicker widgets, and produce month and day labels.
 * Dialogs are shown on the given fragment's childFragmentManager with the request code as the tag,
 * so each dialog is a child of that fragment. A null fragment, where one is accepted, shows
 * nothing. setupNumberPicker uses PaddedNumberFormatter when no labels are given and findEditText
 * when editing stays enabled.
 */
package app.dialog

import android.content.Context
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.Fragment
import app.date.DateUtils.TimeWrapper
import com.cytatro.pro.R
import java.text.DateFormatSymbols
import java.text.DecimalFormatSymbols
import java.util.Formatter
import java.util.Locale
import net.simonvt.numberpicker.NumberPicker

object DialogHelper {

    @JvmStatic
    fun getShortMonthNames(): Array<String> {
        // Only indexes 0..11 are copied because DateFormatSymbols returns a thirteenth shortMonths
        // entry for calendars with a thirteenth month. Names follow the default locale.
        val months = ArrayList<String>()
        for (i in 0..11) {
            months.add(DateFormatSymbols.getInstance().shortMonths[i])
        }
        return months.toTypedArray()
    }

    @JvmStatic
    fun showConfirmDialog(fragment: Fragment?, requestCode: Int, message: String, positiveBtn: String) {
        if (fragment != null) {
            val fm = fragment.childFragmentManager
            val negativeBtn = fragment.resources.getString(R.string.cancel)
            // There is no title and no neutral button. The request code becomes the tag as a
            // string, so 7 gives tag "7".
            val dialog = newDialogFragment(null, message, positiveBtn, null, negativeBtn)
            dialog.show(fm, "$requestCode")
        }
    }

    @JvmStatic
    fun showConfirmDialogByRes(fragment: Fragment, requestCode: Int, messageId: Int, positiveBtnId: Int) {
        val message = fragment.resources.getString(messageId)
        val positiveBtn = fragment.resources.getString(positiveBtnId)
        showConfirmDialog(fragment, requestCode, message, positiveBtn)
    }

    @JvmStatic
    fun showOkDialogByRes(fragment: Fragment?, requestCode: Int, messageId: Int) {
        if (fragment != null) {
            val message = fragment.resources.getString(messageId)
            val positiveBtn = fragment.resources.getString(R.string.ok)
            // The OK text goes into the neutral slot, not the positive one, so the dialog has a
            // single neutral button.
            val dialog = newDialogFragment(null, message, null, positiveBtn, null)
            dialog.show(fragment.childFragmentManager, "$requestCode")
        }
    }

    @JvmStatic
    fun getDateLabels(context: Context, time: TimeWrapper, days: Int): Array<String> {
        // Labels start from the given time if it is past, and otherwise from a TimeWrapper built
        // with no arguments.
        val day = if (time.isPast) {
            TimeWrapper(time)
        } else {
            TimeWrapper()
        }
        val labels = ArrayList<String>()
        // The range is inclusive, so days = 2 yields three labels, each one DAY_IN_MILLIS after
        // the previous one.
        for (i in 0..days) {
            labels.add(day.formatRelativeDay(context))
            day.addMillis(DateUtils.DAY_IN_MILLIS)
        }
        return labels.toTypedArray()
    }

    @JvmStatic
    fun setupNumberPicker(np: NumberPicker, min: Int, max: Int, displayedValues: Array<String>?, wrapSelectorWheel: Boolean, disableEditing: Boolean) {
        np.minValue = min
        np.maxValue = max

        // Given labels replace the numeric display. Otherwise values are padded to two digits, so
        // 5 shows as "05".
        if (displayedValues != null) {
            np.displayedValues = displayedValues
        } else {
            val formatter = PaddedNumberFormatter()
            np.setFormatter(formatter)
        }

        np.wrapSelectorWheel = wrapSelectorWheel
        np.isFocusable = true
        np.isFocusableInTouchMode = true

        // Blocking descendant focus keeps the inner text field from taking focus, so the value can
        // only be changed by scrolling. Otherwise the field's keyboard action is set to Next. In
        // that branch the picker must contain an EditText, or the !! throws.
        if (disableEditing) {
            np.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        } else {
            val editText = findEditText(np)
            editText!!.imeOptions = EditorInfo.IME_ACTION_NEXT
        }
    }

    @JvmStatic
    fun findEditText(group: ViewGroup): EditText? {
        var i: Int = 0
        val count: Int = group.getChildCount()
        while (i < count) {
            val child: View = group.getChildAt(i)
            if (child is ViewGroup) {
                val result: EditText? = findEditText(child)
                if (result != null) {
                    return result
                }
            } else if (child is EditText) {
                return child
            }
            i++
        }
        return null
    }

    @JvmStatic
    fun newDialogFragment(title: String?, message: String?,
                          positiveBtn: String?, neutralBtn: String?, negativeBtn: String?): ConfirmDialogFragment {
        // Every slot is written under a fixed extra_ key, including the null ones.
        val dialog = ConfirmDialogFragment()
        val args = Bundle()
        args.putString("extra_title", title)
        args.putString("extra_message", message)
        args.putString("extra_positive_btn", positiveBtn)
        args.putString("extra_neutral_btn", neutralBtn)
        args.putString("extra_negative_btn", negativeBtn)
        dialog.arguments = args
        return dialog
    }

    /**
     * A message that parses as an int is treated as an error code and replaced by its localized
     * text. Any other message is shown unchanged.
     */
    @JvmStatic
    fun showErrorDialog(fragment: Fragment?, requestCode: Int, message: String) {
        if (fragment != null) {
            var message = message
            var isNumber = false
            try {
                java.lang.Integer.parseInt(message)
                isNumber = true
            } catch (e: Exception) {
                // not a numeric error code, shown as is
            }
            // parseInt rejects a message with spaces, such as " 404", so that message is shown as
            // is. "404" becomes the not-found text, and an unlisted number such as "42" becomes
            // the unknown-error text.
            if (isNumber) {
                val error = java.lang.Integer.parseInt(message)
                message = when (error) {
                    400 -> fragment.resources.getString(R.string.error_wrong_request)
                    203 -> fragment.resources.getString(R.string.error_access_denied)
                    404 -> fragment.resources.getString(R.string.error_not_found)
                    500 -> fragment.resources.getString(R.string.error_internal_server)
                    201 -> fragment.resources.getString(R.string.error_wrong_token)
                    204 -> fragment.resources.getString(R.string.error_registration_not_possible)
                    205 -> fragment.resources.getString(R.string.error_wrong_email_password)
                    555 -> fragment.resources.getString(R.string.error_server_down)
                    888 -> fragment.resources.getString(R.string.error_ssl)
                    999 -> fragment.resources.getString(R.string.error_too_many_bzzz)
                    // Integer.MIN_VALUE, written as its decimal string, selects the internet error
                    // text.
                    Integer.MIN_VALUE -> fragment.resources.getString(R.string.error_internet)
                    else -> fragment.resources.getString(R.string.error_unknown)
                }
            }
            val neutralBtn = fragment.resources.getString(R.string.ok)
            val dialog = newDialogFragment(null, message, null, neutralBtn, null)
            dialog.show(fragment.childFragmentManager, "$requestCode")
        }
    }

    // Maps a minute step (1, 5, 10, 15, 20) to 60 / step - 1; other values give 0.
    @JvmStatic
    fun presetToIndex(preset: Int): Int {
        // For example, 15 gives 60 / 15 - 1 = 3.
        return when (preset) {
            20 -> 2
            15 -> 3
            10 -> 5
            5 -> 11
            1 -> 59
            else -> 0
        }
    }

    /**
     * Formats picker values as two digits ("%02d").
     */
    class PaddedNumberFormatter : NumberPicker.Formatter {
        /**
         * Holds the zero digit of the locale the current formatter was built for. format compares
         * it to detect a change of default locale.
         */
        private var mZeroDigit: Char
        /**
         * One builder is shared with the Formatter and cleared before every call, so the
         * Formatter's output holds only the latest value.
         */
        private val mBuilder: StringBuilder
        private val mLocale: Locale
        private var mFmt: Formatter
        /**
         * This argument array is reused for the vararg format call instead of allocating a new one
         * each time.
         */
        private val mArgs = arrayOf(0)

        init {
            mLocale = Locale.getDefault()
            mBuilder = StringBuilder()
            mFmt = Formatter(mBuilder, mLocale)
            mZeroDigit = DecimalFormatSymbols(mLocale).zeroDigit
        }

        fun zeroDigitOf(locale: Locale): Char {
            return DecimalFormatSymbols(locale).zeroDigit
        }

        override fun format(value: Int): String {
            val currentLocale = Locale.getDefault()
            // A Formatter keeps the locale it was created with. It is rebuilt on the same builder
            // when the default locale now uses a different zero digit, and digits are then written
            // with that locale's zero digit.
            if (mZeroDigit != zeroDigitOf(currentLocale)) {
                mFmt = Formatter(mBuilder, currentLocale)
                mZeroDigit = zeroDigitOf(currentLocale)
            }
            mArgs[0] = value
            mBuilder.delete(0, mBuilder.length)
            mFmt.format("%02d", *mArgs)
            // The Formatter's toString returns the builder's text. For example, 7 gives "07" and
            // 123 stays "123", because %02d sets a minimum width.
            return mFmt.toString()
        }
    }
}
