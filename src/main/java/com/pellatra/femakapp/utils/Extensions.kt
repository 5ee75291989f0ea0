/*
 * Formats a Date as yyyy-MM-ddTHH:mm:ss in the device's default time zone, with no offset
 * appended.
 */
package com.pellatra.femakapp.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Date.formatDate(): String {
    val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.ITALY)
    val timeFormatter = SimpleDateFormat("HH:mm:ss", Locale.ITALY)
    return  "${dateFormatter.format(this)}T${timeFormatter.format(this)}"
}
