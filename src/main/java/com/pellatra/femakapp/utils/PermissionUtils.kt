/*
 * Checks and requests runtime permissions for an Activity. requestAllPermissions asks for the
 * version-specific set with no explanation, while requestPermissions and requestPermission check
 * grants first, show the caller's rationale in an alert when the system says one is due, and
 * otherwise request directly. Results arrive later in the Activity's onRequestPermissionsResult
 * under the given request code; when everything is already granted, the callback runs at once
 * instead.
 */
package com.pellatra.femakapp.utils

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.pellatra.femakapp.R

object PermissionUtils {

    /**
     * Request code used by requestAllPermissions; the Activity matches it in its permission result
     * callback.
     */
    val REQUEST_CODE_PERMISSION_ALL = 1

    val REQUEST_CODE_PERMISSION_FINE_LOCATION = 2

    val PERMISSIONS = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    val PERMISSIONS_29 = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    /**
     * Picks the array by API level: API 29 (Q) and above get PERMISSIONS_29, older versions get
     * PERMISSIONS; both currently list only fine location.
     */
    fun getPermissionsByVersion(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PERMISSIONS_29
        } else {
            PERMISSIONS
        }
    }

    fun hasPermission(context: Context, permission: String): Boolean {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * True only if every listed permission is granted; with no permissions passed, all returns
     * true, so nothing is requested.
     */
    fun hasPermissions(context: Context, vararg permissions: String): Boolean {
        return permissions.all {
            ActivityCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun requestAllPermissions(activity: Activity) {
        val permissions = getPermissionsByVersion()
        if (!hasPermissions(activity, *permissions) ) {
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE_PERMISSION_ALL)
        }
    }

    fun requestPermissions(
        activity: Activity,
        messageRationale: String,
        permissionRequestCode: Int,
        permissions: Array<String>,
        doIfAlreadyGranted: () -> Unit = { }
    ) {
        if (!hasPermissions(activity, *permissions)) {
            // One permission flagged for rationale is enough to show the dialog, so the loop stops
            // at the first one.
            var showRationale = false
            for (permission in permissions) {
                if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    showRationale = true
                    break
                }
            }
            if (showRationale) {
                // The request is made only on OK; Cancel dismisses without requesting, so no
                // result callback follows.
                AlertDialog.Builder(activity)
                    .setTitle(activity.resources.getString(R.string.dialog_title_alert))
                    .setMessage(messageRationale)
                    .setPositiveButton(activity.resources.getString(R.string.dialog_button_ok)) { _: DialogInterface, _: Int ->
                        ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode)
                    }
                    .setNegativeButton(activity.resources.getString(R.string.dialog_button_annulla), {_: DialogInterface, _: Int -> })
                    .create().show()
            } else {
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after a permanent denial; in the second case the system reports denial without
                // showing a dialog.
                ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode)
            }
        } else {
            doIfAlreadyGranted()
        }
    }

    /**
     * Single-permission form of requestPermissions with a required callback; its rationale dialog
     * has only an OK button, so closing it another way leaves the permission unrequested.
     */
    fun requestPermission(
        activity: Activity,
        messageRationale: String,
        permission: String,
        permissionRequestCode: Int,
        doIfAlreadyGranted: () -> Unit
    ) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                AlertDialog.Builder(activity)
                    .setTitle(activity.resources.getString(R.string.dialog_title_alert))
                    .setMessage(messageRationale)
                    .setPositiveButton(activity.resources.getString(R.string.dialog_button_ok)) { _: DialogInterface, _: Int ->
                        ActivityCompat.requestPermissions(activity, arrayOf(permission), permissionRequestCode)
                    }
                    .create().show()
            } else {
                ActivityCompat.requestPermissions(activity, arrayOf(permission), permissionRequestCode)
            }
        } else {
            doIfAlreadyGranted()
        }
    }

}
