/*
 * Fragment counterpart of the activity base. It creates uiUtils and the loader in
 * onActivityCreated, and guards its snackbar and loader helpers with isAdded so they do nothing
 * while the fragment is detached.
 */
package com.pellatra.femakapp.ui.base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.Fragment

import com.pellatra.femakapp.utils.UiUtils
import com.pellatra.femakapp.widgets.LoadMe
import com.google.android.material.snackbar.Snackbar

open class BaseFragment : Fragment() {
    lateinit var uiUtils: UiUtils

    private lateinit var loadMe: LoadMe

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        uiUtils = UiUtils()
        // The loader is built only when a context is present; calling the loader helpers before
        // this point, or after it was skipped, throws because loadMe is still uninitialized.
        context?.let {
            loadMe = LoadMe.make(it)
        }
    }

    fun showSnackbar(messageId: Int) {
        if (!isAdded) return
        showSnackbar(resources.getString(messageId))
    }

    fun showSnackbar(message: String) {
        val activity = activity
        if (!isAdded || activity == null) return
        // Uses the hosting activity's content view, so the message spans the whole screen rather
        // than only this fragment.
        Snackbar.make(activity.findViewById<View>(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
    }

    fun showOverlayLoading() {
        if (!isAdded) return
        loadMe.show()
    }

    fun hideOverlayLoading() {
        if (!isAdded) return
        loadMe.hide()
    }

    open fun hideKeyboard(activity: Activity) {
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val focussedView: View? = activity.currentFocus
        manager.hideSoftInputFromWindow(focussedView?.windowToken ?: View(activity).windowToken, 0)
    }
}
