/*
 * Tests the battery screen with helpers that build on each other. openBattery prepares the phone
 * and installs bms, pickStandIn opens the device list and taps bms's row, and connected hands that
 * result back and waits for the first reading. Drawables are checked by the resource id they were
 * made from. Lists are read only from the rows RecyclerView has laid out, so the tall screen set
 * in Config lets every row of the longest list exist at once.
 */
package com.pellatra.femakapp

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The battery screens from BatteryInfoActivity, as home opens it, with the
 * BMS stand-in as the battery and Robolectric as the phone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class BatteryInfoTest {

    /**
     * JUnit builds a new instance for each test, so each test gets a fresh BmsStandIn.
     */
    private val bms = BmsStandIn()

    @After
    fun tearDown() {
        // Stops the Koin that the Application started, so the next test can start it again.
        stopKoin()
    }

    private fun openBattery(locationOn: Boolean = true): BatteryInfoActivity {
        // locationOn is passed on so a test can start with location off.
        phoneReady(locationOn)
        bms.install()
        return Robolectric.buildActivity(BatteryInfoActivity::class.java).setup().get()
    }

    private fun tapMenu(activity: Activity, id: Int) {
        // Invokes the item by its id on the toolbar's menu, with no overflow opened.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /** A text anywhere in the window, such as a snackbar's message. */
    private fun shows(activity: Activity, message: String): Boolean {
        // Visibility is not checked, so a hidden TextView with the same text also counts.
        fun find(v: View): Boolean = (v is TextView && v.text.toString() == message) ||
            (v is ViewGroup && (0 until v.childCount).any { find(v.getChildAt(it)) })
        return find(activity.window.decorView)
    }

    /** The rows of the list that the screen in the fragment container shows, once it has [count]. */
    private fun rows(activity: Activity, count: Int): List<View> {
        // The list is looked up again on every check because the fragment in the container can
        // change, and the safe call covers a list that is not there yet.
        fun list() = activity.findViewById<View>(R.id.containerFragment).findViewById<RecyclerView>(R.id.recyclerView)
        // childCount counts only the rows that have been laid out.
        waitUntil { list()?.childCount == count }
        val list = list()
        return (0 until count).map { list.getChildAt(it) }
    }

    private fun label(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /** The devices item opens DevicesActivity; it scans, and a tap on the stand-in's row ends it. */
    private fun pickStandIn(battery: BatteryInfoActivity): Pair<Intent, DevicesActivity> {
        tapMenu(battery, R.id.action_devices)
        val request = shadowOf(battery).nextStartedActivityForResult
        val devices = Robolectric.buildActivity(DevicesActivity::class.java, request.intent).setup().get()
        val list = devices.findViewById<RecyclerView>(R.id.recyclerView)
        // Other devices may be listed too, so the wait and the tap go by bms's MAC, not by row
        // position.
        waitUntil { (0 until list.childCount).any { text(list.getChildAt(it), R.id.text_mac) == bms.mac } }
        (0 until list.childCount).map { list.getChildAt(it) }.first { text(it, R.id.text_mac) == bms.mac }.performClick()
        // The request intent is returned so the caller can deliver DevicesActivity's result
        // against it.
        return request.intent to devices
    }

    /** Picks the stand-in and hands DevicesActivity's result back; waits for the first reading. */
    private fun connected(): BatteryInfoActivity {
        val battery = openBattery()
        val (request, devices) = pickStandIn(battery)
        // Robolectric does not pass the result on by itself, so it is handed over here.
        shadowOf(battery).receiveResult(request, shadowOf(devices).resultCode, shadowOf(devices).resultIntent)
        // The charge text shows bms's value only once a reading has arrived, which marks the
        // connection as complete.
        waitUntil { text(battery.window.decorView, R.id.text_battery_status) == "${bms.charge}" }
        return battery
    }

    @Test
    fun listsTheDevicesFoundSortedAndReturnsTheMacTapped() {
        phoneReady()
        // A second BmsStandIn with a blank name is installed, so the list holds two devices.
        BmsStandIn(mac = "00:11:22:33:44:A0", name = "").install()
        val battery = openBattery()
        val (_, devices) = pickStandIn(battery)
        val list = devices.findViewById<RecyclerView>(R.id.recyclerView)
        val rows = (0 until list.childCount).map { text(list.getChildAt(it), R.id.text_device_name) + " " + text(list.getChildAt(it), R.id.text_mac) }
        // The nameless device shows "-" and comes first, and the tap still returns RESULT_OK with
        // bms's MAC.
        assertEquals(listOf("- 00:11:22:33:44:A0", "${bms.name} ${bms.mac}"), rows)
        assertEquals(Activity.RESULT_OK, shadowOf(devices).resultCode)
        assertEquals(bms.mac, shadowOf(devices).resultIntent.getStringExtra("EXTRA_DEVICE_MAC"))
    }

    @Test
    fun generalScreenShowsTheReading() {
        val root = connected().window.decorView
        // Each gauge has its own text_value, which is found under the gauge's id.
        fun gauge(id: Int) = text(root.findViewById<View>(id), R.id.text_value)
        // The voltage is the sum of the cells, formatted to two decimals.
        assertEquals(String.format("%.2f", bms.cells.sum()), gauge(R.id.gauge_volts))
        assertEquals(String.format("%.2f", bms.current), gauge(R.id.gauge_ampere))
        assertEquals("${bms.tempCell}", gauge(R.id.gauge_temperature_battery))
        assertEquals("${bms.tempShunt}", gauge(R.id.gauge_temperature_bms))
        assertEquals(label(R.string.label_system_on), text(root, R.id.label_system))
        assertEquals(R.drawable.ic_battery_status_6, shadowOf(root.findViewById<ImageView>(R.id.img_battery_status).drawable).createdFromResId)
    }

    @Test
    fun menuItemDisconnects() {
        val battery = connected()
        // While connected, the devices item disconnects instead of opening the list.
        tapMenu(battery, R.id.action_devices)
        waitUntil { shows(battery, label(R.string.message_disconnected)) }
        assertEquals(label(R.string.label_system_off), text(battery.window.decorView, R.id.label_system))
    }

    @Test
    fun linkDroppedWithAnErrorIsLost() {
        val battery = connected()
        // 8: the link's supervision timeout, as when the battery goes out of range
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bms.mac)).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED)
        waitUntil { shows(battery, label(R.string.message_connection_lost)) }
        assertEquals(label(R.string.label_system_off), text(battery.window.decorView, R.id.label_system))
    }

    @Test
    fun statusListIsRedForAnAlarmYellowForAWarningElseGreen() {
        // These are raised before connecting, so the first reading already carries the alarm and
        // the warning.
        bms.raiseAlarm(1)
        bms.raiseWarning(3)
        val battery = connected()
        assertEquals(R.drawable.ic_alarm_red, shadowOf(battery.findViewById<ImageView>(R.id.img_status).drawable).createdFromResId)
        battery.findViewById<View>(R.id.button_status).performClick()
        // Maps the text of each of the 11 rows to the drawable of its icon.
        val colours = rows(battery, 11).associate {
            text(it, R.id.text_alarm) to shadowOf(it.findViewById<ImageView>(R.id.img_alarm).drawable).createdFromResId
        }
        val red = listOf(R.string.desc_alarm_bms_all_general, R.string.desc_alarm_bms_battery_high_temp).map(::label)
        val yellow = label(R.string.desc_alarm_bms_max_charging_voltage)
        // Rows named for the raised alarms must be red, the warning row yellow, and all others
        // green.
        colours.forEach { (name, colour) ->
            val expected = when (name) { in red -> R.drawable.ic_alarm_red; yellow -> R.drawable.ic_alarm_yellow; else -> R.drawable.ic_alarm_green }
            assertEquals(name, expected, colour)
        }
    }

    @Test
    fun cellVoltagesWithHighestLowestAndMean() {
        val battery = connected()
        battery.findViewById<View>(R.id.gauge_volts).performClick()
        val shown = rows(battery, 19).associate { text(it, R.id.text_start) to text(it, R.id.text_end) }
        fun volts(v: Double) = String.format("%.2f V", v)
        assertEquals(volts(bms.cells.max()), shown[label(R.string.desc_voltages_bms_highest)])
        assertEquals(volts(bms.cells.min()), shown[label(R.string.desc_voltages_bms_lowest)])
        assertEquals(volts(bms.cells.average()), shown[label(R.string.desc_voltages_bms_mean)])
        // Cell labels count from 1 with two digits, so the first cell is Vbat01.
        bms.cells.forEachIndexed { i, v -> assertEquals(volts(v), shown[String.format("Vbat%02d", i + 1)]) }
    }

    @Test
    fun infoListShowsVersionCyclesAndClock() {
        val battery = connected()
        tapMenu(battery, R.id.action_info)
        val shown = rows(battery, 7).associate { text(it, R.id.text_start) to text(it, R.id.text_end) }
        assertEquals("${bms.swVersion}", shown[label(R.string.desc_info_bms_sw_version)])
        assertEquals("${bms.cycles}", shown[label(R.string.desc_info_bms_charging_cycles)])
        assertEquals("${bms.cells.size}", shown[label(R.string.desc_info_bms_cells_number)])
        // Fixed values, compared in the form the screen shows them.
        assertEquals("17/05/2024 14:32:10", shown[label(R.string.desc_info_bms_date_hour)])
        assertEquals("02:15:30", shown[label(R.string.desc_info_bms_discharge_duration)])
    }

    @Test
    fun transportLocksUnlocksAndShowsARefusal() {
        val battery = connected()
        val root = battery.window.decorView
        // Taps the transport button, checks the dialog's question, confirms, and waits for the
        // result message to appear in the window.
        fun confirm(question: Int, message: Int) {
            root.findViewById<View>(R.id.button_transport).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertEquals(label(question), shadowOf(dialog).message)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitUntil { shows(battery, label(message)) }
        }
        confirm(R.string.dialog_transport_message_abilita, R.string.message_transport_locked)
        assertTrue(bms.transport)
        // the next downloads read the flag back from flg1_bms
        val answered = bms.answered
        // Waits for two more answers from bms so that the label below reflects the new flag.
        waitUntil { bms.answered >= answered + 2 }
        assertEquals(label(R.string.label_unlock_transport), text(root, R.id.text_transport_action))
        confirm(R.string.dialog_transport_message_disabilita, R.string.message_transport_unlocked)
        assertFalse(bms.transport)
        assertEquals(label(R.string.label_lock_transport), text(root, R.id.text_transport_action))
        // With refusal on, the lock is confirmed, but bms's flag stays off and the not-programmed
        // message appears.
        bms.refuseTransport = true
        confirm(R.string.dialog_transport_message_abilita, R.string.message_not_programmed)
        assertFalse(bms.transport)
    }

    @Test
    fun locationOffOpensTheLocationDialogAndNoDeviceList() {
        val battery = openBattery(locationOn = false)
        tapMenu(battery, R.id.action_devices)
        // With location off, no device list is requested; a dialog asks for location instead.
        assertNull(shadowOf(battery).nextStartedActivityForResult)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(label(R.string.message_no_gps), shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog's button listener is run through the main looper, so the looper is idled
        // before the check for the settings screen.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(battery).nextStartedActivity.action)
    }
}
