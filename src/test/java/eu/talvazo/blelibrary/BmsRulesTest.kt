/*
 * Checks the BMS protocol layer without a device: the exact request frames and CRC that
 * BmsProtocol builds for the three protocols, the Misure values that
 * BmsOperation.getResponseMisure decodes from two captured replies, and a protocol-2 reply built
 * here that yields debug flags, or is refused when its ready word is set. Every frame is given as
 * hex through BytesUtils and decoded through download.
 */
package eu.talvazo.blelibrary

import eu.talvazo.blelibrary.bms.BmsException
import eu.talvazo.blelibrary.bms.BmsOperation
import eu.talvazo.blelibrary.bms.BmsProtocol
import eu.talvazo.blelibrary.bms.BmsProtocol.Protocol
import eu.talvazo.blelibrary.utils.BytesUtils
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under the battery screens: frames, CRC and decoding, the debug flags included. */
@RunWith(RobolectricTestRunner::class)
class BmsRulesTest {

    /** BatteryInfoViewModel.misureTest's frame, from station 199. */
    private val sample = BytesUtils.hexStringToByteArray("69 21 C8 77 FA 31 00 15 00 17 F8 4B 00 00 0C 96 0C 8C 0C 91 0C 8C 0C 8E 0C 93 0C 91 0C 85 0C 8F 0C 8C 0C 8A 0C 8E 0C 86 00 00 00 00 00 00 0C 8D 00 00 00 74 F4 DE 00 4F 00 00 00 00 01 0E 00 00 52 4C 51 F7 00 0D 00 00 00 00 01 32 00 00 00 42 00 00 00 C9 00 01 00 00 00 00 00 00 00 00 00 00 A3 2F 00 10 00 00 00 00 46")
    /** misureTestMasterSlave's frame, from station 216. */
    private val sampleMasterSlave = BytesUtils.hexStringToByteArray("69 21 C8 77 FA 31 00 12 00 13 00 00 83 0B 12 B9 12 B9 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 0C 7B 38 38 00 00 00 00 00 00 00 00 00 00 02 EE 00 00 52 72 A1 7B 00 02 00 00 00 00 00 00 00 00 00 C0 81 09 01 2C 00 01 00 00 00 00 00 00 00 00 00 00 03 BE 00 10 00 00 83 0B 91")

    /**
     * Koin's global context is stopped after each test so that none of it carries into the next.
     */
    @After
    fun tearDown() {
        stopKoin()
    }

    private fun hex(s: String) = BytesUtils.hexStringToByteArray(s)

    /**
     * Wraps a frame as the reply to a DOWNLOAD with an empty request and an expected length equal
     * to the frame's own, so the decoder sees a complete reply. The station stays -1 when the
     * caller gives none, as the protocol-2 test does.
     */
    private fun download(protocol: Protocol, frame: ByteArray, station: Int = -1) =
        BmsOperation.getResponseMisure(BmsOperation(protocol, BmsOperation.Type.DOWNLOAD, ByteArray(0), frame.size, frame, station))

    @Test
    fun requestFramesAndCrc() {
        // In each expected frame the first byte is the frame's length (07 for these seven bytes,
        // 0C for twelve in protocol 3) and 3F marks a request. The station follows, in one byte in
        // protocol 1 and two in protocols 2 and 3, and the last byte is the CRC.
        assertArrayEquals(hex("07 3F C7 77 FA 31 DA"), BmsProtocol.getRichiestaDownload(Protocol.PROTOCOL_1, 0xC7))
        assertArrayEquals(hex("09 3F 00 D8 77 01 69 40 74"), BmsProtocol.getRichiestaDownload(Protocol.PROTOCOL_2, 0xD8))
        assertArrayEquals(hex("0C 3F 00 C8 00 D8 02 77 01 69 40 17"), BmsProtocol.getRichiestaDownload(Protocol.PROTOCOL_3, 0xC8, 0xD8, 2))
        assertArrayEquals(hex("09 3F D8 57 50 01 00 01 B3"), BmsProtocol.getRichiestaChangeTransportFlag(Protocol.PROTOCOL_1, 0xD8, hex("00 01")))
        assertArrayEquals(hex("0E 3F 00 C8 00 D8 02 57 00 67 01 00 01 7F"),
            BmsProtocol.getRichiestaChangeTransportFlag(Protocol.PROTOCOL_3, 0xC8, hex("00 01"), 0xD8, 2))
        assertTrue(BmsProtocol.isCrcValid(sample))
        assertTrue(BmsProtocol.isCrcValid(sampleMasterSlave))
        // Changing a single byte inside the data must make the CRC check fail.
        assertFalse(BmsProtocol.isCrcValid(sample.copyOf().also { it[40] = (it[40] + 1).toByte() }))
    }

    /** The sample frame's words worked out by hand. */
    @Test
    fun misure1DecodesTheSampleFrame() {
        // Station 199 is 0xC7, which reads cell voltages in millivolts: 0C96 is 3222 mV, or 3.222
        // V.
        val m = download(Protocol.PROTOCOL_1, sample, 199)
        assertEquals(21, m.getBattTemperature())
        assertEquals(23, m.getBmsTemperature())
        // 0xF84B read as a signed 16-bit word is -1973, which at hundredths of an ampere is -19.73
        // A.
        assertEquals(-19.73, m.getCurrent(), 1e-4)          // F84B
        assertEquals(13, m.list_celle.size)                   // 13 cells (000D) in 1 block
        assertEquals(3.222f, m.list_celle.first().valore)     // 0C96
        assertEquals(3.206f, m.list_celle.last().valore)      // 0C86, S13P1
        assertEquals("S13P1", m.list_celle.last().posizione)
        assertEquals(41.775, m.getVoltageTot(), 1e-4)         // A32F
        assertEquals(3.213f, m.vbatt_mean)                    // 0C8D
        assertEquals(79, m.getCharge())                       // 004F
        assertEquals(27.0f, m.ah_nom)                         // 010E
        assertEquals(21.2913f, m.ah_ist, 1e-4f)               // 0074F4DE / 360000
        // 524C splits into 7 year bits counted from 1980, 4 month bits and 5 day bits: 41, 2 and
        // 12 give 2021-02-12. 51F7 gives hour 10, minute 15 and 23 two-second units, which is 46
        // s.
        assertEquals(listOf(2021, 2, 12, 10, 15, 46),         // 524C, 51F7
            listOf(m.anno_rtc, m.mese_rtc, m.giorno_rtc, m.ore_rtc, m.minuti_rtc, m.secondi_rtc))
        // 0132 in the same time layout: hour 0, minute 9 and 18 two-second units, which is 36 s.
        assertEquals(listOf(0, 9, 36), listOf(m.ore_soc, m.minuti_soc, m.secondi_soc))  // 0132
        assertEquals(2.01f, m.vers_sw)                        // 00C9
        assertTrue(m.getIsLoadActive())                       // flg_bms 0042: bit 1
        assertFalse(m.getIsChargerActive() || m.getIsTransportActive() || m.getIsBalancingActive())
        assertEquals(0, m.getAlarmGenerale())
    }

    /** A protocol-2 download reply: the 8-byte header, 0x41 words from register 361, the CRC. */
    private fun reply2(words: IntArray): ByteArray {
        // 8B is the whole reply's length: 8 header bytes, plus 65 words of two bytes, plus 1 CRC
        // byte, gives 139. Each word is written high byte first.
        val body = hex("8B 21 00 C8 77 01 69 41") + words.flatMap { listOf((it shr 8).toByte(), it.toByte()) }
        // The CRC covers every byte before it and is appended as its low 8 bits.
        return body + BytesUtils.calculateCRC(body).toByte()
    }

    @Test
    fun debugFlagsAsHexAndTheReadyWord() {
        val words = IntArray(65)
        // Each of these six positions holds a distinct value, so the order of the flags list shows
        // which register each flag comes from. Index i is register 361 + i, so the registers are
        // 386, 402, 421, 397, 416 and 422.
        listOf(25 to 0x0103, 41 to 0x8000, 60 to 0x0020, 36 to 0x0042, 55 to 0x0208, 61 to 0x1234).forEach { (i, w) -> words[i] = w }
        val flags = download(Protocol.PROTOCOL_2, reply2(words)).estraiDebugFlags(RuntimeEnvironment.getApplication())
        assertEquals(listOf("0x0103", "0x8000", "0x0020", "0x0042", "0x0208", "0x1234"), flags.map { it.value })
        // Index 64, register 425, is the ready word after the 64 data words. A 1 there makes
        // decoding throw instead of returning measures.
        words[64] = 1
        val e = runCatching { download(Protocol.PROTOCOL_2, reply2(words)) }.exceptionOrNull()
        assertEquals(BmsException.DATA_NOT_READY, (e as BmsException).code)
    }
}
