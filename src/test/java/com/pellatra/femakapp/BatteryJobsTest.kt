package com.pellatra.femakapp

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.pellatra.femakapp.ui.batteryinfo.BatteryInfoActivity
import com.pellatra.femakapp.ui.devices.DevicesActivity
import eu.talvazo.blelibrary.phoneReady
import eu.talvazo.blelibrary.stub.BmsStandIn
import eu.talvazo.blelibrary.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Jobs 3 to 8 and 12: the battery screens from BatteryInfoActivity, as home opens it, with the
 * BMS stand-in as the battery and Robolectric as the phone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class BatteryJobsTest {

    private val bms = BmsStandIn()

    @After
    fun tearDown() {
        stopKoin()
    }

    private fun openBattery(locationOn: Boolean = true): BatteryInfoActivity {
        phoneReady(locationOn)
        bms.install()
        return Robolectric.buildActivity(BatteryInfoActivity::class.java).setup().get()
    }

    private fun tapMenu(activity: Activity, id: Int) {
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /** The devices item opens DevicesActivity; it scans, and a tap on the stand-in's row ends it. */
    private fun pickStandIn(battery: BatteryInfoActivity): Pair<Intent, DevicesActivity> {
        tapMenu(battery, R.id.action_devices)
        val request = shadowOf(battery).nextStartedActivityForResult
        val devices = Robolectric.buildActivity(DevicesActivity::class.java, request.intent).setup().get()
        val list = devices.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.childCount > 0 }
        list.getChildAt(0).performClick()
        return request.intent to devices
    }

    /** Picks the stand-in and hands DevicesActivity's result back; waits for the first reading. */
    private fun connected(): BatteryInfoActivity {
        val battery = openBattery()
        val (request, devices) = pickStandIn(battery)
        shadowOf(battery).receiveResult(request, shadowOf(devices).resultCode, shadowOf(devices).resultIntent)
        waitUntil { text(battery.window.decorView, R.id.text_battery_status) == "${bms.charge}" }
        return battery
    }

    @Test
    fun job3_findsTheStandInAndReturnsItsMac() {
        val battery = openBattery()
        val (_, devices) = pickStandIn(battery)
        val row = devices.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0)
        assertEquals(bms.name, text(row, R.id.text_device_name))
        assertEquals(bms.mac, text(row, R.id.text_mac))
        assertEquals(Activity.RESULT_OK, shadowOf(devices).resultCode)
        assertEquals(bms.mac, shadowOf(devices).resultIntent.getStringExtra("EXTRA_DEVICE_MAC"))
    }

    @Test
    fun job4_generalScreenShowsTheReading() {
        val root = connected().window.decorView
        fun gauge(id: Int) = text(root.findViewById<View>(id), R.id.text_value)
        assertEquals(String.format("%.2f", bms.cells.sum()), gauge(R.id.gauge_volts))
        assertEquals(String.format("%.2f", bms.current), gauge(R.id.gauge_ampere))
        assertEquals("${bms.tempCell}", gauge(R.id.gauge_temperature_battery))
        assertEquals("${bms.tempShunt}", gauge(R.id.gauge_temperature_bms))
        assertEquals("System on", text(root, R.id.label_system))
    }
}
