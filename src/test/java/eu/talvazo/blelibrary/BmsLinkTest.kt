/*
 * Tests BleManager and BmsManager against BmsStandIn, which counts the requests it heard and
 * answered. connect brings up the Bluetooth link and waits for it; silidea builds a Silidea
 * manager on that link, sets its addresses, stores it for tearDown and starts it. One observer
 * collects the readings, the transport changes and the errors from both download and transport, so
 * each test checks that errors stays empty or holds one expected failure.
 */
package eu.talvazo.blelibrary

import android.bluetooth.BluetoothAdapter
import eu.talvazo.blelibrary.bms.BmsException
import eu.talvazo.blelibrary.bms.BmsManager
import eu.talvazo.blelibrary.bms.BmsProtocol
import eu.talvazo.blelibrary.bms.BmsProtocol.Protocol
import eu.talvazo.blelibrary.bms.Misure
import eu.talvazo.blelibrary.stub.BmsStandIn
import eu.talvazo.blelibrary.utils.BytesUtils
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * BleManager and BmsManager over Bluetooth with the BMS stand-in: chunks, retries and give-up
 * rules, and another BMS's protocol fallback.
 */
@RunWith(RobolectricTestRunner::class)
class BmsLinkTest {

    /**
     * Nullable because only some tests build a manager; tearDown closes whichever one exists.
     */
    private var manager: BmsManager? = null
    private val readings = mutableListOf<Misure>()
    private val errors = mutableListOf<Throwable>()
    private val transportChanges = mutableListOf<Boolean>()
    private val observer = object : BmsManager.BmsResponseCallback {
        override fun onBmsResponseDownloadSuccess(misure: Misure) { readings += misure }
        override fun onBmsResponseDownloadError(error: Throwable) { errors += error }
        override fun onBmsChangeTransportSuccess(isActive: Boolean) { transportChanges += isActive }
        override fun onBmsChangeTransportError(error: Throwable) { errors += error }
    }

    @After
    fun tearDown() {
        manager?.close()
        stopKoin()
    }

    private fun connect(bms: BmsStandIn): BleManager {
        phoneReady()
        bms.install()
        val ble = BleManager(RuntimeEnvironment.getApplication())
        ble.connectToDevice(bms.mac)
        waitUntil { ble.isConnected() }
        return ble
    }

    private fun silidea(bms: BmsStandIn, tryProtocols: Boolean, station: Int = bms.station) =
        BmsManager.getBmsManagerSilidea(connect(bms), observer, tryProtocols).also {
            // The addresses are set before start, so the first request already uses them; station
            // defaults to bms's own.
            it.indirizzoStazioneLv1 = station
            it.indirizzoStazioneLv2 = 0x05
            it.indirizzoSlave = 0x02
            manager = it
            it.start()
        }

    @Test
    fun bleManagerWritesALongRequestInChunksAndJoinsAReplyOfManyNotifications() {
        val bms = BmsStandIn()
        val ble = connect(bms)
        val replies = mutableListOf<ByteArray>()
        ble.addObserverBleResponse(object : BleManager.BleResponseCallback {
            override fun onResponseSuccess(bytes: ByteArray) { replies += bytes }
            override fun onResponseError(error: Throwable) { errors += error }
        })
        // 20 words written from register 80: 47 bytes, sent as 20 + 20 + 7
        val long = BmsProtocol.creaArrayRichiestaV1(47, 0x3F, bms.station, 0x57, 80, 20, ByteArray(40))
        // The second argument matches the size of the reply awaited: 5 here, and 105 for the
        // download below.
        ble.sendRequest(long, 5)
        waitUntil { replies.size == 1 }
        val gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bms.mac)).bluetoothGatts.last()
        // The last write is bytes 40 to 46, the 7-byte tail of the 20 + 20 + 7 split.
        assertArrayEquals(long.copyOfRange(40, 47), shadowOf(gatt).latestWrittenBytes)
        assertArrayEquals(BytesUtils.hexStringToByteArray("05 21 C8 57 24"), replies[0])
        // the 105-byte download reply comes in 6 notifications
        ble.sendRequest(BmsProtocol.getRichiestaDownload(Protocol.PROTOCOL_1, bms.station), 105)
        waitUntil { replies.size == 2 }
        // The notifications are joined into one reply of exactly the awaited size, and its CRC
        // checks out.
        assertEquals(105, replies[1].size)
        assertTrue(BmsProtocol.isCrcValid(replies[1]))
        assertEquals(listOf<Throwable>(), errors)
    }

    /** Connecting again closes the GATT client of the link that was open, then opens a new one. */
    @Test
    fun reconnectClosesTheOpenGattClientFirst() {
        val bms = BmsStandIn()
        val ble = connect(bms)
        val gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bms.mac)).bluetoothGatts
        assertTrue(ble.reconnect())
        waitUntil { ble.isConnected() }
        // The two GATT clients are listed in the order they were opened: the first is closed, and
        // the one now in use is open.
        assertEquals(listOf(true, false), gatts.map { shadowOf(it).isClosed })
    }

    /** Silence at 0xC7, then 0xD8; a wrong CRC is asked again, three times more, then NoResponse. */
    @Test
    fun pellatraFallsBackToTheSecondStationAndGivesUpAfterWrongCrcs() {
        val bms = BmsStandIn().apply { badCrcReplies = 5 }
        manager = BmsManager.getBmsManagerPellatra(connect(bms), observer).also { it.start() }
        // A longer wait, because the station fallback and the repeats take several timeouts.
        waitUntil(25) { errors.isNotEmpty() }
        assertEquals(BmsException.NO_RESPONSE, (errors.single() as BmsException).code)
        // The counts of requests that bms heard and answered; the five answers are the five
        // replies with a bad CRC.
        assertEquals(listOf(6, 5), listOf(bms.heard, bms.answered))
        assertEquals(0, readings.size)
    }

    /** Data not ready are asked for again, with no limit, until they are. */
    @Test
    fun silideaFallsFromProtocol1To2AndReadsTheStandIn() {
        val bms = BmsStandIn(protocol = Protocol.PROTOCOL_2).apply { ready = false }
        silidea(bms, tryProtocols = true)
        // Six not-ready answers produce neither a reading nor an error, which shows that this case
        // has no retry limit.
        waitUntil(25) { bms.answered == 6 }
        assertEquals(0, readings.size + errors.size)
        bms.ready = true
        waitUntil { readings.isNotEmpty() }
        val m = readings.first()
        assertTrue(m.isNewProtocol)
        // Cell values are rounded to three decimals before being compared with bms's.
        assertEquals(bms.cells, m.list_celle.map { Math.round(it.valore * 1000) / 1000.0 })
        assertEquals(bms.cells.sum(), m.getVoltageTot(), 1e-3)
        assertEquals(bms.current, m.getCurrent(), 1e-3)
        assertEquals(listOf(bms.charge, bms.cycles, bms.tempCell, bms.tempShunt),
            listOf(m.getCharge(), m.cyc_charge, m.getBattTemperature(), m.getBmsTemperature()))
        // vers_sw is compared as a Double, within 0.001.
        assertEquals(bms.swVersion, m.vers_sw.toDouble(), 1e-3)
    }

    @Test
    fun withoutTryProtocolsGivesUpWithNoResponse() {
        val bms = BmsStandIn(protocol = Protocol.PROTOCOL_2)
        silidea(bms, tryProtocols = false)
        waitUntil { errors.isNotEmpty() }
        assertEquals(BmsException.NO_RESPONSE, (errors.single() as BmsException).code)
        // Without the fallback, only one protocol-1 request goes out, and a protocol-2 BMS never
        // answers it.
        assertEquals(listOf(1, 0), listOf(bms.heard, bms.answered))
    }

    /** A BMS that never answers: three rounds of protocols 1, 2 and 3, then NoResponse. */
    @Test
    fun silideaGivesUpOnASilentBmsAfterThreeRoundsOfProtocols() {
        val bms = BmsStandIn()
        // The station is one above bms's own, so no request is ever answered.
        silidea(bms, tryProtocols = true, station = bms.station + 1)
        waitUntil(60) { errors.isNotEmpty() }
        assertEquals(BmsException.NO_RESPONSE, (errors.single() as BmsException).code)
        // Nine requests are heard, three rounds of protocols 1, 2 and 3.
        assertEquals(listOf(9, 0), listOf(bms.heard, bms.answered))
    }

    /** Protocol 3: the check-transport reply carries the flag and the ready word. */
    @Test
    fun silideaLocksThenUnlocksTransportAtProtocol3() {
        val bms = BmsStandIn(station = 0x21, protocol = Protocol.PROTOCOL_3)
        val manager = silidea(bms, tryProtocols = true)
        waitUntil(25) { readings.isNotEmpty() }
        // Each call flips the flag: the first locks transport and the second unlocks it.
        manager.changeTransportFlag()
        waitUntil { transportChanges.size == 1 }
        assertTrue(bms.transport)
        manager.changeTransportFlag()
        waitUntil { transportChanges.size == 2 }
        // The two reported changes, true then false, are followed by bms's final flag, which is
        // off.
        assertEquals(listOf(true, false, false), listOf(*transportChanges.toTypedArray(), bms.transport))
        val polled = readings.size
        // Polling goes on after the transport changes and still delivers readings.
        waitUntil { readings.size > polled }
        assertEquals(listOf<Throwable>(), errors)
    }
}
