/*
 * Common base for the app's activities. onCreate fills the activity, context, uiUtils and loader
 * fields, so subclasses must call super.onCreate before using them or the loading helpers. The
 * snackbar and loader helpers do nothing once the activity is finishing. The permission, Bluetooth
 * and location helpers open system screens and leave the outcome to the subclass.
 */
package com.pellatra.femakapp.ui.base

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.pellatra.femakapp.R
import com.pellatra.femakapp.utils.ENABLE_BLUETOOTH_REQUEST_CODE
import com.pellatra.femakapp.utils.PermissionUtils
import com.pellatra.femakapp.utils.UiUtils
import com.pellatra.femakapp.widgets.LoadMe
import com.google.android.material.snackbar.Snackbar

abstract class BaseActivity : AppCompatActivity() {
    lateinit var activity: Activity
    lateinit var context: Context
    lateinit var uiUtils: UiUtils

    private lateinit var loadMe: LoadMe

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both fields refer to this same instance.
        activity = this
        context = activity
        uiUtils = UiUtils()
        loadMe = LoadMe.make(context)
    }

    /**
     * Resolves the string resource and hands it to the String overload, which repeats the
     * finishing check.
     */
    fun showSnackbarMessage(messageResId: Int) {
        if (this.isFinishing) return
        showSnackbarMessage(resources.getString(messageResId))
    }

    fun showSnackbarMessage(message: String) {
        if (this.isFinishing) return
        // Anchored to the window's content root, so it works whatever layout the subclass uses.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
    }

    fun showLoading() {
        if(this.isFinishing) return
        loadMe.show()
    }

    fun hideLoading() {
        if(this.isFinishing) return
        loadMe.hide()
    }

    /**
     * Clears focus first, then hides the keyboard using the window token of the given field.
     */
    fun hideKeyboard(targetEditText: EditText) {
        targetEditText.clearFocus()
        val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(targetEditText.windowToken, 0)
    }

    open fun hideKeyboard(activity: Activity) {
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val focussedView: View? = activity.currentFocus
        // With nothing focused, it falls back to the token of a newly created View, which is not
        // attached to any window.
        manager.hideSoftInputFromWindow(focussedView?.windowToken ?: View(activity).windowToken, 0)
    }

    fun askPositionPermission() {
        // The trailing lambda is empty, so the result of the request is not handled here.
        PermissionUtils.requestPermission(
            this,
            resources.getString(R.string.message_rationale_bluetooth_permission),
            Manifest.permission.ACCESS_FINE_LOCATION,
            PermissionUtils.REQUEST_CODE_PERMISSION_FINE_LOCATION
        ) { }
    }

    fun activateBluetooth() {
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        // The user's answer comes back in onActivityResult with this request code.
        this.startActivityForResult(enableBtIntent, ENABLE_BLUETOOTH_REQUEST_CODE)
    }

    /**
     * Asked of LocationManager on every read; nothing is cached.
     */
    val isGpsEnabled: Boolean
        get() = (getSystemService(Context.LOCATION_SERVICE) as LocationManager).isProviderEnabled(
            LocationManager.GPS_PROVIDER
        )

    fun turnOnLocationServices() {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // Only opens the system location settings screen; nothing here checks whether the user
        // turned GPS on.
        startActivity(intent)
    }
}
