/*
 * BMS stand-in: a plain stand-in for the battery's BMS, a device that can't be had here (test scope).
 * It is a BLE peripheral made of Robolectric's Bluetooth shadows: it advertises BleManager's service,
 * accepts connectGatt and reports STATE_CONNECTED, offers the service, its write + notify
 * characteristic and the 0x2902 descriptor, acknowledges each written chunk and, once a whole
 * request frame has arrived (its first byte is its length), answers it in notifications of 20
 * bytes with a frame computed from the battery state it holds: the frame layout of BmsProtocol,
 * the CRC of BytesUtils and the register positions that Misure reads. It answers only at its own
 * station address and in its own protocol, and stays silent otherwise.
 */
package eu.talvazo.blelibrary.stub

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import eu.talvazo.blelibrary.bms.BmsProtocol
import eu.talvazo.blelibrary.bms.BmsProtocol.Protocol
import eu.talvazo.blelibrary.utils.BytesUtils
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime
import java.util.UUID
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * A BMS at [station] speaking [protocol]. Install it with [install] once the phone's Bluetooth is
 * on; then it is found by a scan for BleManager's service and answers the app at [mac].
 */
class BmsStandIn(
    val station: Int = 0xD8,
    val protocol: Protocol = Protocol.PROTOCOL_1,
    val mac: String = MAC,
    val name: String = "BMS-01"
) {
    /** Cell voltages in volts, all in one block (at most 16 in protocol 1, 20 in protocols 2 and 3). */
    val cells = mutableListOf(3.31, 3.33, 3.30, 3.35, 3.28, 3.32, 3.34, 3.33)
    /** Amperes, negative while discharging. */
    var current = -12.5
    var tempCell = 25
    var tempShunt = 31
    var charge = 76
    var cycles = 152
    var imaxCount = 3
    var ahNominal = 100.0
    var ahNow = 76.0
    var clock: LocalDateTime = LocalDateTime.of(2024, 5, 17, 14, 32, 10)
    var dischargeSeconds = 2 * 3600 + 15 * 60 + 30
    var chargeSeconds = 5 * 3600 + 40 * 60
    var swVersion = 2.15
    /** alarm_bms: bits 0-7 are alarms, bits 8-15 the warnings of the same alarms. */
    var alarm = 0
    var alarm1 = 0
    /** flg_bms: bit 0 charger on, bit 1 load on, bit 4 charging, bit 10 end of charge. */
    var flags = 0b10
    /** flg1_bms; its bit 3 follows the transport flag. */
    var flags1 = 0
    /** com_cell: one bit per cell being balanced. */
    var balancing = 0
    /** The transport flag word (register 80, or 103 in protocols 2 and 3); bit 0 locks it for transport. */
    @Volatile var transportWord = 0
    /** When true, a change of the transport flag is refused with 0x23. */
    var refuseTransport = false
    /** Protocols 2 and 3: false sends 1 in the ready word, the data are not ready. */
    var ready = true
    /** The next this many replies go out with a wrong CRC, as over a noisy link. */
    @Volatile var badCrcReplies = 0
    /** Whole request frames received, and those answered. */
    @Volatile var heard = 0
        private set
    @Volatile var answered = 0
        private set

    val transport get() = transportWord and 1 == 1

    fun raiseAlarm(bit: Int) { alarm = alarm or (1 shl bit) }

    fun raiseWarning(bit: Int) { alarm = alarm or (1 shl (bit + 8)) }

    private val p1 get() = protocol == Protocol.PROTOCOL_1
    private val header get() = when (protocol) { Protocol.PROTOCOL_1 -> 6; Protocol.PROTOCOL_2 -> 8; Protocol.PROTOCOL_3 -> 11 }
    private var received = ByteArray(0)

    fun install() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE.leastSignificantBits).putLong(SERVICE.mostSignificantBits).array()
        // flags, the complete list of 128-bit services, the complete local name
        val adv = byteArrayOf(2, 1, 6, 17, 7) + uuid + byteArrayOf((name.length + 1).toByte(), 9) + name.toByteArray()
        // Every scan reports this device at a fixed -60 dBm and timestamp 0. A real scan reports
        // the measured signal strength and the time of reception.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(adv), -60, 0))
    }

    private fun accept(gatt: BluetoothGatt) {
        val app = shadowOf(gatt).gattCallback
        val characteristic = BluetoothGattCharacteristic(CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        characteristic.addDescriptor(BluetoothGattDescriptor(DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        // Only these four callbacks reach the app's callback. Any other callback raised through
        // the shadow lands in BluetoothGattCallback's empty defaults, whereas Android delivers
        // every one to the callback given to connectGatt.
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(g, status, newState)

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)

            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(g, d, status)

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(g, c, status)
                // Replies are notified whether or not the app has written the 0x2902 descriptor.
                // Under the Bluetooth Core rules, a GATT server notifies only after the client has
                // enabled notifications there.
                receive(c.value)?.toList()?.chunked(20)?.forEach {
                    val chunk = it.toByteArray()
                    c.value = chunk
                    app.onCharacteristicChanged(g, c, chunk)
                }
            }
        })
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(characteristic)
        gatt.connect()
    }

    /** Collects written chunks; returns the reply once a whole frame has arrived, or null. */
    @Synchronized
    private fun receive(bytes: ByteArray): ByteArray? {
        received += bytes
        if (received.size < (received[0].toInt() and 0xff)) return null
        val frame = received.copyOf(received[0].toInt() and 0xff)
        received = ByteArray(0)
        heard++
        val reply = answer(frame) ?: return null
        answered++
        if (badCrcReplies > 0) {
            badCrcReplies--
            reply[reply.size - 1] = (reply.last() + 1).toByte()
        }
        return reply
    }

    private fun answer(f: ByteArray): ByteArray? {
        val h = header
        if (f.size <= h || f[1].toInt() != REQUEST || !BmsProtocol.isCrcValid(f)) return null
        if ((if (p1) f.u(2) else f.u(2) shl 8 or f.u(3)) != station) return null
        val op = f.u(if (p1) 3 else h - 4)
        val register = if (p1) f.u(4) else f.u(h - 3) shl 8 or f.u(h - 2)
        val count = f.u(h - 1)
        val values = f.copyOfRange(h, f.size - 1)
        // The reply repeats the request's header with the answer's indicator and, in place of the
        // station, the master's address.
        val reply = f.copyOf(h)
        reply[1] = OK.toByte()
        if (p1) reply[2] = MASTER.toByte() else { reply[2] = 0; reply[3] = MASTER.toByte() }
        return when {
            op == READ && values.isEmpty() -> {
                val block = block()
                val base = if (p1) 250 else 361
                val words = (register until register + count).map {
                    if (it == flagRegister) transportWord else block.getOrElse(it - base) { 0 }
                } + if (p1) listOf() else listOf(if (ready) 0 else 1)
                reply[h - 1] = words.size.toByte()
                frame(reply + words.flatMap { listOf((it shr 8).toByte(), it.toByte()) })
            }
            op == WRITE && values.size == 2 * count -> {
                val done = register == flagRegister && !refuseTransport
                if (done) transportWord = values.u(0) shl 8 or values.u(1)
                if (!done) reply[1] = NOK.toByte()
                frame(reply.copyOf(if (p1) 3 else 4) + op.toByte())
            }
            else -> null
        }
    }

    private val flagRegister get() = if (p1) 80 else 103

    /** The measure registers, from 250 in protocol 1 and from 361 in protocols 2 and 3. */
    private fun block(): IntArray {
        val w = IntArray(if (p1) 49 else 64)
        // A protocol-1 BMS at the master-slave station 0xD8 gives its voltages in 10 mV, others in mV.
        val scale = if (p1 && station == 0xD8) 100.0 else 1000.0
        val slots = cells.take(if (p1) 16 else 20)
        slots.forEachIndexed { i, v -> w[4 + i] = (v * scale).roundToInt() }
        val mean = (slots.average() * 1000).roundToInt()
        val total = (slots.sum() * scale).roundToLong()
        val ah = (ahNow * 360000).roundToLong()
        val date = ((clock.year - 1980) shl 9) or (clock.monthValue shl 5) or clock.dayOfMonth
        val time = (clock.hour shl 11) or (clock.minute shl 5) or (clock.second / 2)
        val flg1 = (flags1 and 8.inv()) or (if (transport) 8 else 0)
        w[0] = tempCell
        w[1] = tempShunt
        w[2] = (current * 100).roundToInt()
        // Positions of: mean, alarm, capacity now (two words), charge, Imax counter, cycles, nominal
        // capacity, balancing, date, time, discharge and charge durations, flg_bms, alarm1, software
        // version, blocks, cells, cells per block, flg1_bms.
        val at = if (p1) intArrayOf(20, 21, 22, 24, 25, 26, 27, 28, 29, 30, 34, 35, 36, 37, 38, 39, 31, 46, 48)
                 else intArrayOf(24, 25, 26, 28, 29, 30, 31, 33, 34, 35, 38, 39, 36, 41, 42, 43, 53, 54, 55)
        val values = intArrayOf(mean, alarm, 0, charge, imaxCount, cycles, (ahNominal * 10).roundToInt(), balancing,
            date, time, duration(dischargeSeconds), duration(chargeSeconds), flags, alarm1,
            (swVersion * 100).roundToInt(), 1, slots.size, slots.size, flg1)
        at.forEachIndexed { i, pos -> w[pos] = values[i] }
        w[at[2]] = (ah shr 16).toInt()
        w[at[2] + 1] = ah.toInt()
        if (p1) w[45] = total.toInt() else {
            w[48] = tempCell
            w[49] = (total shr 16).toInt()
            w[50] = total.toInt()
        }
        return w
    }

    private fun duration(seconds: Int) = ((seconds / 3600) shl 11) or ((seconds / 60 % 60) shl 5) or (seconds % 60 / 2)

    private fun frame(body: ByteArray): ByteArray {
        body[0] = (body.size + 1).toByte()
        return body + BytesUtils.calculateCRC(body).toByte()
    }

    private fun ByteArray.u(i: Int) = this[i].toInt() and 0xff

    companion object {
        const val MAC = "00:11:22:33:44:D8"
        private val SERVICE = UUID.fromString("1d5688de-866d-3aa4-ec46-a1bddb37ecf6")
        private val CHARACTERISTIC = UUID.fromString("af20fbac-2518-4998-9af7-af42540731b3")
        private val DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val REQUEST = 0x3F
        private const val OK = 0x21
        private const val NOK = 0x23
        private const val MASTER = 0xC8
        private const val READ = 0x77
        private const val WRITE = 0x57
    }
}
