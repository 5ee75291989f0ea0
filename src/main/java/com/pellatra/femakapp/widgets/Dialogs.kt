/*
 * Builds and immediately shows two confirmation dialogs on the given context, each with the
 * caller's message. In each, a positive button runs onPositive and a neutral button only
 * dismisses.
 */
package com.pellatra.femakapp.widgets

import android.app.AlertDialog
import android.content.Context

import com.pellatra.femakapp.R

object Dialogs {
    fun showDialogChangeTransport(context: Context, message: String, onPositive: () -> Unit) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(message)
        // There is no explicit dismiss here because AlertDialog closes itself after a button
        // click, so this dialog behaves like the GPS one.
        builder.setPositiveButton(context.resources.getString(R.string.dialog_button_continua)) { _, _ ->
            onPositive()
        }
        builder.setNeutralButton(context.resources.getString(R.string.dialog_button_annulla)) { dialog, _ ->
            dialog.dismiss()
        }
        builder.show()
    }

    fun showDialogEnableGps(context: Context, message: String, onPositive: () -> Unit) {
        val builder = AlertDialog.Builder(context)
        // Only this dialog has a title.
        builder.setTitle(R.string.dialog_title_alert)
        builder.setMessage(message)
        builder.setPositiveButton(context.resources.getString(R.string.dialog_button_si)) { dialog, _ ->
            onPositive()
            dialog.dismiss()
        }
        builder.setNeutralButton(context.resources.getString(R.string.dialog_button_no)) { dialog, _ ->
            dialog.dismiss()
        }
        builder.show()
    }
}
