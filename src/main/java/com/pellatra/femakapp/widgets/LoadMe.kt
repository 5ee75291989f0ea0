/*
 * Wraps one Dialog built by make, so show and hide always act on the same window and may be called
 * repeatedly in any order.
 */
package com.pellatra.femakapp.widgets

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.ProgressBar

/**
 * A loading overlay: a spinner in a dialog that the user can't dismiss.
 */
class LoadMe private constructor(private val dialog: Dialog) {

    companion object {
        fun make(context: Context): LoadMe {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCancelable(false)
            dialog.setContentView(ProgressBar(context))
            // The transparent window background leaves only the spinner visible over the screen.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            return LoadMe(dialog)
        }
    }

    fun show() {
        // A second show while the dialog is visible does nothing.
        if (!dialog.isShowing) dialog.show()
    }

    fun hide() {
        // hide when the dialog is not showing does nothing, so it may follow a show that never
        // happened.
        if (dialog.isShowing) dialog.dismiss()
    }
}
