/*
 * Runs the home screen, which shows the app version and two buttons that open the battery and
 * assistance screens. Both buttons pass through checkBle, which blocks navigation until location
 * permission is granted and Bluetooth is on, asking for the first missing one. onResume restarts
 * BLE state observation through the ViewModel, and a successful Bluetooth-enable result refreshes
 * the manager's LE scanner.
 */
package com.pellatra.femakapp.ui.main

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.pellatra.femakapp.R
import com.pellatra.femakapp.ui.assistance.AssistanceActivity
import com.pellatra.femakapp.ui.base.BaseActivity
import com.pellatra.femakapp.ui.batteryinfo.BatteryInfoActivity
import com.pellatra.femakapp.utils.Commons
import com.pellatra.femakapp.utils.ENABLE_BLUETOOTH_REQUEST_CODE
import com.pellatra.femakapp.utils.FlurryManager

import org.koin.androidx.viewmodel.ext.android.viewModel

class MainActivity : BaseActivity() {

    val viewModel: MainViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        init()
    }

    override fun onResume() {
        super.onResume()
        // This runs each time the screen returns to the foreground, such as after a permission or
        // Bluetooth dialog closes.
        viewModel.setupBle()
    }

    private fun init() {
        val labelVersion = findViewById<TextView>(R.id.label_version)
        // Fills the placeholder in label_app_version with the string from
        // Commons.getCompleteAppVersion.
        labelVersion.text = java.lang.String.format(
            resources.getString(R.string.label_app_version),
            Commons.getCompleteAppVersion(applicationContext)
        )

        val btnBatteryManagement =
            findViewById<ConstraintLayout>(R.id.button_battery_management)
        btnBatteryManagement.setOnClickListener {
            if (checkBle())
                intentBatteryInfo()
        }

        val btnRemoteSupport =
            findViewById<ConstraintLayout>(R.id.button_remote_support)
        btnRemoteSupport.setOnClickListener {
            if (checkBle())
                intentAssistance()
        }

        FlurryManager.LogPage.page(FlurryManager.Page.HOME)
    }

    private fun intentBatteryInfo() {
        startActivity(Intent(this, BatteryInfoActivity::class.java))
    }

    private fun intentAssistance() {
        startActivity(Intent(this, AssistanceActivity::class.java))
    }

    /**
     * Permission is checked before Bluetooth, and only the first missing requirement is requested.
     * If both are missing, the first tap calls askPositionPermission, and a later tap calls
     * activateBluetooth, so the user has to tap again to navigate.
     */
    private fun checkBle(): Boolean {
        if (!viewModel.isPermissionGranted()) {
            askPositionPermission()
            return false
        }

        if (!viewModel.isBluetoothEnabled()) {
            activateBluetooth()
            return false
        }

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only this request code with RESULT_OK refreshes the scanner; every other result is left
        // to the superclass.
        if (requestCode == ENABLE_BLUETOOTH_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                viewModel.updateLeScanner()
            }
        }
    }

}
