/*
 * Formats a Date as date, "T", then 24-hour time, in the default time zone with no offset.
 */
package eu.talvazo.blelibrary.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Date.formatDate(): String {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ITALY)
    val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.ITALY)
    return dateFormat.format(this) + "T" + timeFormat.format(this)
}
