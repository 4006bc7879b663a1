/*
 * Holds one contact row for import and orders rows by the month and day parsed from lookupKey,
 * ignoring the year.
 */
package app.backup

import android.content.Context
import app.date.DateUtils

internal class ContactItem(val context: Context) : Comparable<ContactItem> {
    /**
     * @return the contactId
     */
    var contactId: Long = 0
    var displayName: String? = null
    var phoneNumber: String? = null
    /**
     * @return the lookupKey
     */
    var lookupKey: String? = null
    var alreadyImported: Boolean = false
    var accountName: String? = null

    override fun compareTo(other: ContactItem): Int {
        val leftTime = if (lookupKey != null) DateUtils.TimeWrapper.parse(lookupKey!!, context) else null
        val rightTime = if (other.lookupKey != null) DateUtils.TimeWrapper.parse(other.lookupKey!!, context) else null

        // Rows whose key is null or fails to parse sort after all dated rows, and two such rows
        // compare equal.
        if (leftTime == null && rightTime != null) {
            /* shift any items without valid time to end of list */
            return 1
        } else if (leftTime != null && rightTime == null) {
            return -1
        } else if (leftTime == null && rightTime == null) return 0

        // Month 3, day 14 gives 314 and month 12, day 1 gives 1201, so the first sorts earlier.
        val left = leftTime!!.month * 100 + leftTime.dayOfMonth
        val right = rightTime!!.month * 100 + rightTime.dayOfMonth

        return if (left > right) 1 else if (left < right) -1 else 0
    }
}
