/*
 * Decodes an array of register Words into one Misure snapshot and turns that snapshot into display
 * lists. getMisure1 reads the older register layout, where the voltage scale depends on the
 * station address and there are 16 cell words. getMisure2 (and getMisure3, which calls it) reads
 * the newer layout, which starts with a readiness check and has 20 cell words and extra master
 * flag words. Both factories fill the scalar fields, the list_celle cell list and an 18-entry
 * alarm code list. The estrai methods then copy these values into row lists built from resource
 * ids. For an instance without isNewProtocol they drop fixed row indices, so row order must match
 * the base lists exactly.
 */
package eu.talvazo.blelibrary.bms

import android.content.Context
import eu.talvazo.blelibrary.R
import eu.talvazo.blelibrary.utils.Word
import java.util.Collections

/**
 * Mutable snapshot holding one decoding of a register array. A fresh instance keeps every default
 * until getMisure1 or getMisure2 fills it, and the estrai methods read these fields back by
 * position.
 */
class Misure {

    /**
     * Set only by getMisure2. In every estrai method except estraiDebugFlags, a false value makes
     * the method drop the rows the older layout does not fill.
     */
    var isNewProtocol : Boolean = false

    var showNewValues : Boolean = false
    /**
     * Stays false on a getMisureBase instance. The estrai methods then return the base rows with
     * their "-" or 0 placeholders and never touch the decoded fields.
     */
    var isMeasured : Boolean = false
    var alarm_bms : String = Word.getZeroWordString()
    var alarm1_bms : String = Word.getZeroWordString()
    var alarm_mas : String = Word.getZeroWordString()
    var flg_bms : String = Word.getZeroWordString()
    var flg1_bms : String = Word.getZeroWordString()
    var flg_mas : String = Word.getZeroWordString()
    /**
     * Defaults to two zero words because getMisure2 concatenates two register bit strings here.
     * getMisure1 stores only one.
     */
    var com_cell : String = Word.getZeroWordString() + Word.getZeroWordString()
    var tempcell_PC : Int = 0
    var tempshunt_PC : Int = 0
    var current1 : Float = 0f
    var vbatt_mean : Float = 0f
    var vbatt_tot : Float = 0f
    var cnt_mxcurr : Int = 0
    var batt_act : Int = 0
    var cell_blk : Int = 0
    var cellmx_blk : Int = 0
    var cell_eff : Int = 0

    /**
     * Filled by the block walk in the factories with one Cella per counted cell. It stays empty
     * when cell_blk or cell_eff is 0.
     */
    var list_celle : ArrayList<Cella> = arrayListOf()
    /**
     * After either factory this list has exactly 18 entries, one per row of getBaseListAlarms, in
     * the same order. Index 0 is the general alarm. The other entries are codes: 0 = none, 1 =
     * alarm, 2 = warning only.
     */
    var alarm_warning_bms : ArrayList<Int> = arrayListOf()
    var soc_perc : Int = 0
    var cyc_charge : Int = 0
    var ah_nom : Float = 0f
    var ah_ist : Float = 0f
    var anno_rtc : Int = 0
    var mese_rtc : Int = 0
    var giorno_rtc : Int = 0
    var ore_rtc : Int = 0
    var minuti_rtc : Int = 0
    var secondi_rtc : Int = 0
    var ore_soc : Int = 0
    var minuti_soc : Int = 0
    var secondi_soc : Int = 0
    var ore_charg : Int = 0
    var minuti_charg : Int = 0
    var secondi_charg : Int = 0
    var balancing : Boolean = false
    var stat_charg : Int = 0
    var end_charg : Int = 0
    var cmd_charg : Int = 0
    var cmd_attr : Int = 0
    var vers_sw : Float = 0f
    var flg_conc : Int = 0

    /**
     * 1 or 0. getMisure1 derives it from the station address, getMisure2 from bit 9 of flg1_bms.
     * estraiInfoBms shows it as "Master-slave" or "Standalone".
     */
    var isMasterSlave : Int = 0
    var tempmas_PC : Int = 0
    var tempcell2_PC : Int = 0
    var type_sk : Int = 0
    /**
     * Raw register 64 of the new layout. getMisure2 compares it with
     * BmsProtocol.FLAG_MISURE_NON_PRONTE to decide whether to decode anything else.
     */
    var ready : Int = 0

    companion object {

        /**
         * Returns an unmeasured instance with isMeasured and isNewProtocol both false, so the
         * estrai methods show placeholders laid out for the older layout.
         */
        fun getMisureBase(): Misure {
            return Misure()
        }

        /**
         * Decodes the older register layout; v must hold at least 49 words because index 48 is
         * read. The method stores flag words as bit strings, scales numeric words and walks the
         * cell words into labelled cells. It then builds the 18 alarm codes and unpacks the packed
         * date and time words. A non-binary character in a bit string makes the parsing throw.
         */
        internal fun getMisure1(v: Array<Word>, indirizzoStazioneLv1: Int, showNewValues: Boolean = false): Misure {
            val _misure = Misure()
            _misure.isMeasured = true

            // per le misure vado a prendere i valori dai registri
            _misure.showNewValues = showNewValues

            // ALARM_BMS  è alla pos 21
            _misure.alarm_bms = v[21].getAsBitsString()
            // The reversed copy is what the flag lookups index. Position n is the n-th character
            // counted from the right end of the stored string, which is bit n when the bit string
            // lists the most significant bit first.
            val _alarmBmsFlags = getFlagsAsFlagString(_misure.alarm_bms)

            // ALARM1_BMS è alla pos 37
            _misure.alarm1_bms = v[37].getAsBitsString()
            val _alarm1BmsFlags = getFlagsAsFlagString(_misure.alarm1_bms)

            // FLG_BMS è alla pos 36
            _misure.flg_bms = v[36].getAsBitsString()
            val _flgBmsFlags = getFlagsAsFlagString(_misure.flg_bms)

            // FLG1_BMS è alla pos 48
            _misure.flg1_bms = v[48].getAsBitsString()
            val _flg1BmsFlags = getFlagsAsFlagString(_misure.flg1_bms)

            // COM_CELL è alla pos 28
            _misure.com_cell = v[28].getAsBitsString()
            val _comCellsFlags = getFlagsAsFlagString(_misure.com_cell)

            // Membership of the station address in the slave address set decides the master-slave
            // case. That case changes both the cell voltage divisor and how vbatt_tot is computed
            // below.
            _misure.isMasterSlave = if (Constants.INDIRIZZI_STAZIONE_1_SLAVE.contains(indirizzoStazioneLv1)) 1 else 0
            // Cell words are divided by 100 in the master-slave case and by 1000 otherwise. A raw
            // 3300 reads as 33.0 or 3.3.
            val _scala : Float = if(_misure.isMasterSlave==1) 100f else 1000f

            // TempCell_PC è a pos 0
            _misure.tempcell_PC = v[0].getSignedWordInt()

            // tempshunt_PC è a pos 1
            _misure.tempshunt_PC = v[1].getSignedWordInt()

            // current1 è a pos 2
            _misure.current1 = v[2].getSignedWordInt().toFloat() / 100

            // cnt_mxcurr è a pos 25
            _misure.cnt_mxcurr = v[25].getUnsignedWordInt()

            // batt_act è a pos 31
            _misure.batt_act = v[31].getUnsignedWordInt()

            // cell_blk è a pos 39
            _misure.cell_blk = v[39].getUnsignedWordInt()

            // cellmx_blk è a pos 46
            _misure.cellmx_blk = v[46].getUnsignedWordInt()

            // lista celle
            var _list_vcelle = arrayListOf<Float>()

            // le vcell partono da 4
            for(i in 0..15) {
                // All 16 words from index 4 through 19 are converted, whether or not they belong
                // to a counted cell. The block walk below picks which ones become cells.
                val _vcell = v[4 + i].getUnsignedWordInt().toFloat() / _scala
                _list_vcelle.add(_vcell)
            }

            // Integer division, so the remainder is dropped. For example, batt_act 10 and cell_blk
            // 3 give cell_eff 3. A cell_blk of 0 gives 0, and the walk below is then skipped.
            _misure.cell_eff = if (_misure.cell_blk > 0) _misure.batt_act / _misure.cell_blk else 0
            // The walk takes cell_eff consecutive values per block, labelled S<cell>P<block>.
            // Example: batt_act 8, cell_blk 2 and cellmx_blk 5 give cell_eff 4. Indices 0–3 become
            // S1P1–S4P1, then the index jumps to 5, so indices 5–8 become S1P2–S4P2. The walk then
            // stops because the block number 3 exceeds cell_blk. It also stops as soon as the
            // index leaves the list.
            var _index = 0
            var _nb_cella = 0
            var _nb_blocco = 1
            // per ogni blocco prendo cell_eff celle, il blocco successivo parte da cellmx_blk * blocco
            while (_misure.cell_eff > 0 && _nb_blocco <= _misure.cell_blk && _index >= 0 && _index < _list_vcelle.size) {
                _nb_cella++
                val _cella = Cella(String.format("S%sP%s", _nb_cella, _nb_blocco), _list_vcelle[_index])
                _misure.list_celle.add(_cella)
                _index += 1
                // After the last cell of a block, the next block starts at cellmx_blk times the
                // finished block count, not right after the last cell. Words between them are
                // skipped.
                if (_nb_cella == _misure.cell_eff) {
                    _index = _misure.cellmx_blk * _nb_blocco
                    _nb_blocco++
                    _nb_cella = 0
                }
            }

            if (_misure.isMasterSlave == 1) {
                // Float divided by Int is float division, so a cell_blk of 0 yields Infinity or
                // NaN rather than throwing. Every one of the 16 converted values is summed, not
                // only the counted cells.
                _misure.vbatt_tot = _list_vcelle.sum() / _misure.cell_blk
            } else {
                // Outside master-slave, the total comes straight from register 45 with the same
                // divisor as the cells.
                _misure.vbatt_tot = v[45].getUnsignedWordInt() / _scala
            }

            // Register 20 is always divided by 1000, whatever the master-slave divisor.
            _misure.vbatt_mean = v[20].getUnsignedWordInt() / 1000f

            // il primo elemento è l'allarme generale, calcolato alla fine
            var _alarmList_bms = arrayListOf<Int>()

            // Placeholder for the general alarm, overwritten once every alarm flag has been
            // collected.
            _misure.alarm_warning_bms.add(0)
            var _alarm_bms_value = _alarmBmsFlags.getIntFlagAtPosition(0)
            _alarmList_bms.add(_alarm_bms_value)
            // The alarm bit pairs with the warning bit eight positions higher. Bits 1 and 0 give
            // 1, 0 and 1 give 2, and 0 and 0 give 0; see getAlarmWarningValue.
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, _alarmBmsFlags.getIntFlagAtPosition(8))
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            // Entries 2, 3, 6, 16 and 17 are fixed zeros in this layout. estraiAllarmi's
            // older-layout skip list removes those rows, together with rows 9 and 15.
            _misure.alarm_warning_bms.add(0) // passo perchè non  usato
            _misure.alarm_warning_bms.add(0) // passo perchè non  usato

            _alarm_bms_value = _alarmBmsFlags.getIntFlagAtPosition(1)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, _alarmBmsFlags.getIntFlagAtPosition(9))
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _alarm_bms_value = _alarmBmsFlags.getIntFlagAtPosition(2)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, _alarmBmsFlags.getIntFlagAtPosition(10))
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _misure.alarm_warning_bms.add(0) // passo perchè non  usato

            _alarm_bms_value = _alarmBmsFlags.getIntFlagAtPosition(3)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, _alarmBmsFlags.getIntFlagAtPosition(11))
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _alarm_bms_value = _alarmBmsFlags.getIntFlagAtPosition(4)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, _alarmBmsFlags.getIntFlagAtPosition(12))
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _alarm_bms_value = _alarm1BmsFlags.getIntFlagAtPosition(3)
            _alarmList_bms.add(_alarm_bms_value)
            // With no warning bit, the 0 argument makes the code equal the alarm bit itself: 1 or
            // 0, never 2.
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, 0)
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _alarm_bms_value = _alarmBmsFlags.getIntFlagAtPosition(5)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, _alarmBmsFlags.getIntFlagAtPosition(13))
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _alarm_bms_value = _alarmBmsFlags.getIntFlagAtPosition(6)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, _alarmBmsFlags.getIntFlagAtPosition(14))
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _alarm_bms_value = _alarmBmsFlags.getIntFlagAtPosition(7)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, _alarmBmsFlags.getIntFlagAtPosition(15))
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _alarm_bms_value = _alarm1BmsFlags.getIntFlagAtPosition(0)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, _alarm1BmsFlags.getIntFlagAtPosition(8))
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _alarm_bms_value = _alarm1BmsFlags.getIntFlagAtPosition(1)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, _alarm1BmsFlags.getIntFlagAtPosition(9))
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _alarm_bms_value = _alarm1BmsFlags.getIntFlagAtPosition(11)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, 0)
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _misure.alarm_warning_bms.add(0) // passo perchè non  usato
            _misure.alarm_warning_bms.add(0) // passo perchè non  usato

            // Only the alarm bits collected in _alarmList_bms count here. A row whose code is 2
            // (warning only) leaves the general alarm at 0.
            _misure.alarm_warning_bms.set(0, if (_alarmList_bms.any { it == 1 }) 1 else 0)

            _misure.soc_perc = v[24].getUnsignedWordInt()
            _misure.cyc_charge = v[26].getUnsignedWordInt()
            _misure.ah_nom = v[27].getUnsignedWordInt().toFloat() / 10
            // The two words are combined into an unsigned value before the division by 360000, so
            // a value above 16 bits is not truncated.
            _misure.ah_ist = Word.getWordsAsUnsignedLong(v[22], v[23]).toFloat() / 360000f
            var _rtc = v[29].getAsBitsString()
            // The date word is read as bit fields from the left of its bit string. Characters 0–6
            // plus 1980 give the year, 7–10 the month (for example "0011" gives 3) and 11–15 the
            // day. The string needs at least 16 characters, or substring throws.
            _misure.anno_rtc = _rtc.substring(0, 7).toInt(2) + 1980
            _misure.mese_rtc = _rtc.substring(7, 11).toInt(2)
            _misure.giorno_rtc = _rtc.substring(11, 16).toInt(2)
            _rtc = v[30].getAsBitsString()
            // The time word splits into 5 bits of hours, 6 bits of minutes and 5 bits of seconds.
            _misure.ore_rtc = _rtc.substring(0, 5).toInt(2)
            _misure.minuti_rtc = _rtc.substring(5, 11).toInt(2)
            // The 5-bit seconds field holds 0–31 and is doubled, so only even seconds from 0 to 62
            // come out.
            _misure.secondi_rtc = _rtc.substring(11, 16).toInt(2) * 2
            _rtc = v[34].getAsBitsString()
            _misure.ore_soc = _rtc.substring(0, 5).toInt(2)
            _misure.minuti_soc = _rtc.substring(5, 11).toInt(2)
            _misure.secondi_soc = _rtc.substring(11, 16).toInt(2) * 2
            _rtc = v[35].getAsBitsString()
            _misure.ore_charg = _rtc.substring(0, 5).toInt(2)
            _misure.minuti_charg = _rtc.substring(5, 11).toInt(2)
            _misure.secondi_charg = _rtc.substring(11, 16).toInt(2) * 2

            // se c'è un bit a uno indica che sta bilanciando
            for (i in _comCellsFlags.indices) {
                // Any '1' character in the reversed com_cell string marks balancing. The loop
                // stops at the first one, so balancing stays false only when every character is
                // '0'.
                if (getBooleanFlagAtPosition(_comCellsFlags, i)) {
                    _misure.balancing = true
                    break
                }
            }

            // All four state values come from single bits of FLG_BMS, each either 0 or 1.
            _misure.stat_charg = _flgBmsFlags.getIntFlagAtPosition(4)
            _misure.end_charg = _flgBmsFlags.getIntFlagAtPosition(10)
            _misure.cmd_charg = _flgBmsFlags.getIntFlagAtPosition(0)
            _misure.cmd_attr = _flgBmsFlags.getIntFlagAtPosition(1)
            // Two implied decimals: a raw 123 gives 1.23.
            _misure.vers_sw = v[38].getUnsignedWordInt().toFloat() / 100
            _misure.flg_conc = _flg1BmsFlags.getIntFlagAtPosition(3)

            return _misure
        }

        /**
         * Returns 23 rows: highest, lowest and mean voltage at indices 0–2, then 20 cell rows
         * labelled Vbat01 to Vbat20, all with the value "-". estraiValoriCelle writes cell i into
         * row 3 + i.
         */
        internal fun getBaseListVoltages(context: Context): ArrayList<BmsElement> {
            val _valori = ArrayList<BmsElement>()
            _valori.add(BmsElement(context.resources.getInteger(R.integer.desc_voltages_bms_highest), "-"))
            _valori.add(BmsElement(context.resources.getInteger(R.integer.desc_voltages_bms_lowest), "-"))
            _valori.add(BmsElement(context.resources.getInteger(R.integer.desc_voltages_bms_mean), "-"))

            // Twenty cell rows match the 20 cell words of the newer layout. The older layout's
            // extra four rows (indices 19–22) are removed later by skipElementi.
            _valori.addAll(List(20) {
                val _index = it + 1
                BmsElement(0, "-", java.lang.String.format("Vbat%02d", _index))
            })
            return _valori
        }

        /**
         * Returns 11 rows in the exact order estraiInfoBms fills them, indices 0 to 10.
         */
        internal fun getBaseListInfo(context: Context): ArrayList<BmsElement> {
            val _valori = ArrayList<BmsElement>()
            _valori.add(BmsElement(context.resources.getInteger(R.integer.desc_info_bms_device_type),"-"))
            _valori.add(BmsElement(context.resources.getInteger(R.integer.desc_info_bms_system_config),"-"))
            _valori.add(BmsElement(context.resources.getInteger(R.integer.desc_info_bms_sw_version),"-"))
            _valori.add(BmsElement(context.resources.getInteger(R.integer.desc_info_bms_cells_number),"-"))
            _valori.add(BmsElement(context.resources.getInteger(R.integer.desc_info_bms_date_hour),"-"))
            _valori.add(BmsElement(context.resources.getInteger(R.integer.desc_info_bms_charging_cycles), "-"))
            _valori.add(BmsElement(context.resources.getInteger(R.integer.desc_info_bms_i_max_counter),"-"))
            _valori.add(BmsElement(context.resources.getInteger(R.integer.desc_info_bms_discharge_duration),"-"))
            _valori.add(BmsElement(context.resources.getInteger(R.integer.desc_info_bms_charge_duration),"-"))
            _valori.add(BmsElement(context.resources.getInteger(R.integer.desc_info_bms_nominal_capacity), "-"))
            _valori.add(BmsElement(context.resources.getInteger(R.integer.desc_info_bms_instant_capacity), "-"))
            return _valori
        }

        /**
         * Returns 18 rows, one per alarm_warning_bms entry. Position i here must match entry i
         * there, or codes land on the wrong label.
         */
        internal fun getBaseListAlarms(context: Context): ArrayList<BmsAlarm> {
            val _valori = ArrayList<BmsAlarm>()
            _valori.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_all_general), 0))
            _valori.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_max_discharge_current),0))
            _valori.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_max_discharge_current_2),0))
            _valori.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_max_charging_current),0))
            _valori.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_battery_high_temp),0))
            _valori.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_high_temp),0))
            _valori.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_master_high_temp), 0))
            _valori.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_max_charging_voltage), 0))
            _valori.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_min_discharge_voltage), 0))
            _valori.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_min_discharge_voltage_stored),0))
            _valori.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_energy_level_min), 0))
            _valori.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_battery_low_temp_charging),0))
            _valori.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_min_charging_voltage), 0))
            _valori.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_max_discharge_voltage),0))
            _valori.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_battery_low_temp_discharge),0))
            _valori.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_timer_alarm), 0))
            _valori.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_e2prom_alarm), 0))
            _valori.add(BmsAlarm(context.resources.getInteger(R.integer.desc_alarm_bms_serial_alarm), 0))
            return _valori
        }

        /**
         * Six rows, filled in this order by estraiDebugFlags with the hex form of the six flag
         * strings.
         */
        internal fun getBaseListDebugFlags(context: Context): ArrayList<BmsElement> {
            val _valori = ArrayList<BmsElement>()
            _valori.add(BmsElement(context.resources.getInteger(R.integer.desc_alarm_bms), "-"))
            _valori.add(BmsElement(context.resources.getInteger(R.integer.desc_alarm1_bms), "-"))
            _valori.add(BmsElement(context.resources.getInteger(R.integer.desc_alarm_mas), "-"))
            _valori.add(BmsElement(context.resources.getInteger(R.integer.desc_flg_bms), "-"))
            _valori.add(BmsElement(context.resources.getInteger(R.integer.desc_flg1_bms), "-"))
            _valori.add(BmsElement(context.resources.getInteger(R.integer.desc_flg_mas), "-"))
            return _valori
        }

        /**
         * Decodes the newer layout; v must hold at least 65 words because register 64 is read.
         * Current comes from two words divided by 1000 when bit 8 of flg1_bms is set, otherwise
         * from one signed word divided by 100: a raw 1234 reads 12.34 either way. Master-slave
         * state comes from a flag bit rather than the station address.
         */
        internal fun getMisure2(v: Array<Word>): Misure {
            val _misure = Misure()
            _misure.isMeasured = true
            _misure.isNewProtocol = true

            // posizione 64
            _misure.ready = v[64].getUnsignedWordInt()
            // If the device reports it is not ready, the instance is returned with isMeasured true
            // but no cells and an empty alarm_warning_bms. Readers that index that list need at
            // least one entry, or 18 for estraiAllarmi.
            if (_misure.ready == BmsProtocol.FLAG_MISURE_NON_PRONTE) return _misure

            // posizione 25
            _misure.alarm_bms = v[25].getAsBitsString()
            val alarm_bms_flags = getFlagsAsFlagString(_misure.alarm_bms)

            // posizione 41
            _misure.alarm1_bms = v[41].getAsBitsString()
            val alarm1_bms_flags = getFlagsAsFlagString(_misure.alarm1_bms)

            // posizione 60
            _misure.alarm_mas = v[60].getAsBitsString()
            val alarm_mas_flags = getFlagsAsFlagString(_misure.alarm_mas)

            // posizione 36
            _misure.flg_bms = v[36].getAsBitsString()
            val flg_bms_flags = getFlagsAsFlagString(_misure.flg_bms)

            // posizione 55
            _misure.flg1_bms = v[55].getAsBitsString()
            val flg1_bms_flags = getFlagsAsFlagString(_misure.flg1_bms)

            // posizione 61
            _misure.flg_mas = v[61].getAsBitsString()
            val flg_mas_flags = getFlagsAsFlagString(_misure.flg_mas)

            // somma di com_cell_1 e com_cell_2
            _misure.com_cell = v[32].getAsBitsString() + v[33].getAsBitsString()
            // The flag string here spans both com_cell words, so the balancing scan below checks
            // twice as many positions as in getMisure1.
            val com_cell_flags = getFlagsAsFlagString(_misure.com_cell)

            // posizione 9
            _misure.isMasterSlave = flg1_bms_flags.getIntFlagAtPosition(9)

            // posizione 0
            _misure.tempcell_PC = v[0].getSignedWordInt()

            // posizione 48
            _misure.tempcell2_PC = v[48].getSignedWordInt()

            // posizione 1
            _misure.tempshunt_PC = v[1].getSignedWordInt()

            // posizione 62
            _misure.tempmas_PC = v[62].getSignedWordInt()

            // con il bit 8 di flg1_bms la corrente è su due word
            _misure.current1 = if (flg1_bms_flags.getIntFlagAtPosition(8) == 1) Word.getWordsAsSignedLong(v[2], v[3]).toFloat() / 1000f else v[2].getSignedWordInt().toFloat() / 100f

            // posizione 24
            val _scala = 1000f
            // This layout always uses the divisor 1000, for the mean and for every cell word.
            _misure.vbatt_mean = v[24].getUnsignedWordInt() / _scala

            // posizizioni 49-50
            _misure.vbatt_tot = Word.getWordsAsUnsignedLong(v[49], v[50]).toFloat() / 1000f

            // posizione 29
            _misure.cnt_mxcurr = v[29].getUnsignedWordInt()


            // posizione 53
            _misure.batt_act = v[53].getUnsignedWordInt()
            // posizione 43
            _misure.cell_blk = v[43].getUnsignedWordInt()
            // posizione 54
            _misure.cellmx_blk = v[54].getUnsignedWordInt()

            // lista celle
            var _list_vcelle = arrayListOf<Float>()
            // Twenty cell words, at indices 4 through 23, are converted here. The block walk below
            // is the same as in getMisure1.
            for(i in 0..19) {
                val _vcell = v[4 + i].getUnsignedWordInt().toFloat() / _scala
                _list_vcelle.add(_vcell)
            }
            // Same integer division as getMisure1. The remainder is dropped, and a cell_blk of 0
            // gives 0.
            _misure.cell_eff = if (_misure.cell_blk > 0) _misure.batt_act / _misure.cell_blk else 0
            var _index = 0
            var _nb_cella = 0
            var _nb_blocco = 1
            // per ogni blocco prendo cell_eff celle, il blocco successivo parte da cellmx_blk * blocco
            while (_misure.cell_eff > 0 && _nb_blocco <= _misure.cell_blk && _index >= 0 && _index < _list_vcelle.size) {
                _nb_cella++
                val _cella = Cella(String.format("S%sP%s", _nb_cella, _nb_blocco), _list_vcelle[_index])
                _misure.list_celle.add(_cella)
                _index += 1
                if (_nb_cella == _misure.cell_eff) {
                    _index = _misure.cellmx_blk * _nb_blocco
                    _nb_blocco++
                    _nb_cella = 0
                }
            }

            // The row order differs from getMisure1, so both lists still line up with
            // getBaseListAlarms. Rows 2 and 3 come from ALARM1 bits 6/14 and 5/13 instead of zero
            // placeholders.
            var _alarmList_bms = arrayListOf<Int>()
            _misure.alarm_warning_bms.add(0)
            var _alarm_bms_value = alarm_bms_flags.getIntFlagAtPosition(0)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, alarm_bms_flags.getIntFlagAtPosition(8))
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _alarm_bms_value = alarm1_bms_flags.getIntFlagAtPosition(6)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, alarm1_bms_flags.getIntFlagAtPosition(14))
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _alarm_bms_value = alarm1_bms_flags.getIntFlagAtPosition(5)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, alarm1_bms_flags.getIntFlagAtPosition(13))
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _alarm_bms_value = alarm_bms_flags.getIntFlagAtPosition(1)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, alarm_bms_flags.getIntFlagAtPosition(9))
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _alarm_bms_value = alarm_bms_flags.getIntFlagAtPosition(2)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, alarm_bms_flags.getIntFlagAtPosition(10))
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            // Row 6 is taken from the master alarm word, which only this layout reads.
            _alarm_bms_value = alarm_mas_flags.getIntFlagAtPosition(2)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, alarm_mas_flags.getIntFlagAtPosition(10))
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _alarm_bms_value = alarm_bms_flags.getIntFlagAtPosition(3)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, alarm_bms_flags.getIntFlagAtPosition(11))
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _alarm_bms_value = alarm_bms_flags.getIntFlagAtPosition(4)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, alarm_bms_flags.getIntFlagAtPosition(12))
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _alarm_bms_value = alarm1_bms_flags.getIntFlagAtPosition(3)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, 0)
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _alarm_bms_value = alarm_bms_flags.getIntFlagAtPosition(5)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, alarm_bms_flags.getIntFlagAtPosition(13))
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _alarm_bms_value = alarm_bms_flags.getIntFlagAtPosition(6)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, alarm_bms_flags.getIntFlagAtPosition(14))
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _alarm_bms_value = alarm_bms_flags.getIntFlagAtPosition(7)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, alarm_bms_flags.getIntFlagAtPosition(15))
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _alarm_bms_value = alarm1_bms_flags.getIntFlagAtPosition(0)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, alarm1_bms_flags.getIntFlagAtPosition(8))
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _alarm_bms_value = alarm1_bms_flags.getIntFlagAtPosition(1)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, alarm1_bms_flags.getIntFlagAtPosition(9))
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _alarm_bms_value = alarm1_bms_flags.getIntFlagAtPosition(11)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, 0)
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            // Rows 16 and 17, fixed zeros in getMisure1, come here from ALARM1 bits 12 and 7 with
            // no warning bit, so they are 0 or 1.
            _alarm_bms_value = alarm1_bms_flags.getIntFlagAtPosition(12)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, 0)
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            _alarm_bms_value = alarm1_bms_flags.getIntFlagAtPosition(7)
            _alarmList_bms.add(_alarm_bms_value)
            _alarm_bms_value = getAlarmWarningValue(_alarm_bms_value, 0)
            _misure.alarm_warning_bms.add(_alarm_bms_value)

            // allarme generale attivo se almeno un allarme è attivo
            _misure.alarm_warning_bms.set(0, if (_alarmList_bms.any { it == 1 }) 1 else 0)

            // posizione 28
            _misure.soc_perc = v[28].getUnsignedWordInt()

            // posizione 30
            _misure.cyc_charge = v[30].getUnsignedWordInt()

            // posizione 31
            _misure.ah_nom = v[31].getUnsignedWordInt().toFloat() / 10f

            // posizioni 26-27
            _misure.ah_ist = Word.getWordsAsUnsignedLong(v[26], v[27]).toFloat() / 360000f

            // Same packed date and time layout as getMisure1, but read from registers 34, 35, 38
            // and 39.
            var _rtc = v[34].getAsBitsString()
            _misure.anno_rtc = _rtc.substring(0, 7).toInt(2) + 1980
            _misure.mese_rtc = _rtc.substring(7, 11).toInt(2)
            _misure.giorno_rtc= _rtc.substring(11, 16).toInt(2)
            _rtc = v[35].getAsBitsString()
            _misure.ore_rtc = _rtc.substring(0, 5).toInt(2)
            _misure.minuti_rtc = _rtc.substring(5, 11).toInt(2)
            _misure.secondi_rtc = _rtc.substring(11, 16).toInt(2) * 2
            _rtc = v[38].getAsBitsString()
            _misure.ore_soc = _rtc.substring(0, 5).toInt(2)
            _misure.minuti_soc = _rtc.substring(5, 11).toInt(2)
            _misure.secondi_soc = _rtc.substring(11, 16).toInt(2) * 2
            _rtc = v[39].getAsBitsString()
            _misure.ore_charg = _rtc.substring(0, 5).toInt(2)
            _misure.minuti_charg = _rtc.substring(5, 11).toInt(2)
            _misure.secondi_charg = _rtc.substring(11, 16).toInt(2) * 2

            // se c'è un bit a uno indica che sta bilanciando
            for (i in com_cell_flags.indices) {
                if (getBooleanFlagAtPosition(com_cell_flags, i)) {
                    _misure.balancing = true
                    break
                }
            }

            _misure.stat_charg = flg_bms_flags.getIntFlagAtPosition(4)
            _misure.end_charg = flg_bms_flags.getIntFlagAtPosition(10)
            _misure.cmd_charg = flg_bms_flags.getIntFlagAtPosition(0)
            _misure.cmd_attr = flg_bms_flags.getIntFlagAtPosition(1)
            // A raw 250 gives 2.5; the string form shown later comes from Float.toString.
            _misure.vers_sw = v[42].getUnsignedWordInt().toFloat() / 100f
            _misure.flg_conc = flg1_bms_flags.getIntFlagAtPosition(3)


            return _misure

        }

        /**
         * Currently identical to getMisure2: the same register layout and the same isNewProtocol
         * flag.
         */
        internal fun getMisure3(v: Array<Word>): Misure {
            return getMisure2(v)
        }

        /**
         * Parses the bit string as base 2 and pads its hex form to four digits. For example,
         * "100101100" is 300, which becomes "12c" and then "0x012c". The %4s spaces are turned
         * into zeros, and longer values are not cut.
         */
        private fun getFlagsAsHexString(flags: String): String {
            val _decimal = flags.toInt(2)
            return String.format("0x%4s", _decimal.toString(16)).replace(' ','0')
        }

        /**
         * Reversal lets flag position n index from the right end, so the lookups can use bit
         * numbers directly.
         */
        private fun getFlagsAsFlagString(flags: String): String {
            return flags.reversed()
        }

        /**
         * Parses the single character as base 2. '1' gives true and '0' false; any other character
         * throws NumberFormatException, and a position past the end throws an index exception.
         */
        internal fun getBooleanFlagAtPosition(flags: String, position: Int): Boolean {
            if (flags[position].toString().toInt(2) == 1) return true
            return false
        }

        /**
         * Copies every element whose index is not in indicesToSkip, keeping the original order.
         * Indices outside the list are ignored, and the input list is left untouched.
         */
        private fun<T> skipElementi(valori: ArrayList<T>, indicesToSkip: List<Int>): ArrayList<T> {
            var valoriTmp = arrayListOf<T>()
            for (i in valori.indices) {
                if (indicesToSkip.contains(i)) continue else valoriTmp.add(valori[i])
            }
            return valoriTmp
        }

        /**
         * Returns 0 or 1 for the character at position. It throws the same way as
         * getBooleanFlagAtPosition on bad input.
         */
        internal fun String.getIntFlagAtPosition(position: Int): Int {
            return this[position].toString().toInt(2)
        }

        /**
         * Maps an alarm bit and a warning bit to a code. Both 1 gives 1, both 0 gives 0, alarm
         * only gives 1 and warning only gives 2. The last two come from the all > warn comparison.
         */
        private fun getAlarmWarningValue(all: Int, warn: Int): Int {
            var _value = 0
            when {
                all == 1 && warn == 1 -> _value = 1
                all == 0 && warn == 0 -> _value = 0
                else -> if (all > warn) _value = 1 else _value = 2
            }
            return _value
        }

    }

    /**
     * Fills the voltage rows as text with decimals digits. Empty cells leave "-", because the
     * max/min failures are caught and the mean is only written when cells exist.
     */
    fun estraiValoriCelle(context: Context, decimals: Int) : ArrayList<BmsElement> {

        val _elementi = getBaseListVoltages(context)
        // Dropping rows 19–22 leaves 3 summary rows plus 16 cell rows, matching the 16 cell words
        // of the older layout.
        val _skip = listOf(19, 20, 21, 22) // indici da eliminare perchè non calcolati per il vecchio protocollo
        // Unmeasured instances still get the layout-specific row count: 19 rows for the older
        // layout, 23 for the newer one.
        if (!this.isMeasured) return if (!this.isNewProtocol) skipElementi(_elementi, _skip) else _elementi

        var _index = 3
        // For decimals 2 this builds "%.2f V". String.format uses the default locale, so the
        // decimal separator can be a comma.
        var _formatter : String = "%." + decimals + "f V"

        try {
            // Collections.max on an empty list throws NoSuchElementException. The catch leaves the
            // row at "-".
            _elementi[0].value = String.format(_formatter, Collections.max(this.list_celle).valore)
        } catch(_ex: Exception) {}

        try {
            _elementi[1].value = String.format(_formatter, Collections.min(this.list_celle).valore)
        } catch(_ex: Exception) {}

        // The mean comes from the register value, not from the cells, but is shown only when at
        // least one cell was decoded.
        if (this.list_celle.size > 0) _elementi[2].value = String.format(_formatter, this.vbatt_mean)

        val _listCellSize = this.list_celle.size
        // Cell i goes to row 3 + i. Any cell past the last row is swallowed by the catch instead
        // of throwing.
        for (i in 0..(_listCellSize-1)) {
            try {
                _elementi[_index].value = String.format(_formatter, this.list_celle[i].valore)
            } catch (_ex:Exception) {}
            _index++
        }

        // Skipping happens after filling, so the cell rows keep their Vbat labels and order.
        return if (!this.isNewProtocol) skipElementi(_elementi, _skip) else _elementi
    }

    /**
     * Formats the info rows. The date shows as dd/MM/yyyy with time hh:mm:ss, and the two
     * durations use the same hh:mm:ss form.
     */
    fun estraiInfoBms(context: Context): ArrayList<BmsElement> {

        val _elementi = getBaseListInfo(context)

        // The older layout hides device type, configuration and both capacity rows, leaving 7
        // rows. The newer layout hides the capacities only while unmeasured.
        var _skip = listOf(0, 1, 9, 10) // indici da eliminare perchè non calcolati per il vecchio protocollo
        var _skipNew = listOf(9, 10)

        // Unmeasured instances skip the capacity rows in both layouts, so their "-" placeholders
        // are never shown.
        if (!this.isMeasured) return if (this.isNewProtocol) skipElementi(_elementi, _skipNew) else skipElementi(_elementi, _skip)

        // Fields are zero-padded, so day 3 of month 7 reads "03/07/…" and seconds 4 reads "04".
        val _day = String.format("%02d", this.giorno_rtc)
        val _month = String.format("%02d", this.mese_rtc)
        val _year = String.format("%04d", this.anno_rtc)
        val _date = "${_day}/${_month}/${_year}"

        val _hours = String.format("%02d", this.ore_rtc)
        val _minutes = String.format("%02d", this.minuti_rtc)
        val _seconds = String.format("%02d", this.secondi_rtc)
        val _time = "${_hours}:${_minutes}:${_seconds}"

        val _hoursSoc = String.format("%02d", this.ore_soc)
        val _minutesSoc = String.format("%02d", this.minuti_soc)
        val _secondsSoc = String.format("%02d", this.secondi_soc)
        val _timeSoc = "${_hoursSoc}:${_minutesSoc}:${_secondsSoc}"

        val _hoursChrg = String.format("%02d", this.ore_charg)
        val _minutesChrg = String.format("%02d", this.minuti_charg)
        val _secondsChrg = String.format("%02d", this.secondi_charg)
        val _timeChrg = "${_hoursChrg}:${_minutesChrg}:${_secondsChrg}"

        // The row order must match getBaseListInfo. The skip lists above rely on these indices.
        _elementi[0].value = type_sk.toString()
        _elementi[1].value = if (this.isMasterSlave == 1) "Master-slave" else "Standalone"
        _elementi[2].value = vers_sw.toString()
        _elementi[3].value = cell_eff.toString()
        _elementi[4].value = "${_date} ${_time}"
        _elementi[5].value = cyc_charge.toString()
        _elementi[6].value = cnt_mxcurr.toString()
        _elementi[7].value = _timeSoc
        _elementi[8].value = _timeChrg
        // Capacities always show three decimals plus " Ah", for example 12.5 as "12,500 Ah" or
        // "12.500 Ah" depending on locale.
        _elementi[9].value = "${String.format("%.3f",this.ah_nom)} Ah"
        _elementi[10].value = "${String.format("%.3f", this.ah_ist)} Ah"

        // When measured, the newer layout keeps all 11 rows, including device type and capacities.
        return if (this.isNewProtocol) _elementi else skipElementi(_elementi, _skip)

    }

    /**
     * Copies each alarm code into the row with the same index. For the older layout it then drops
     * the rows that are placeholders or not shown.
     */
    fun estraiAllarmi(context: Context): ArrayList<BmsAlarm> {

        val _elementi = getBaseListAlarms(context)
        // Removes 7 of the 18 rows, leaving 11 for the older layout.
        val _skip = listOf(2, 3, 6, 9, 15, 16, 17) // indici da eliminare perchè non calcolati per il vecchio protocollo
        if (!this.isMeasured) return if (!this.isNewProtocol) skipElementi(_elementi, _skip) else _elementi

        for (i in _elementi.indices) {
            // Needs alarm_warning_bms to have at least 18 entries. A getMisure2 result that
            // stopped at the readiness check has none, and this indexing then throws.
            _elementi[i].value = this.alarm_warning_bms[i]
        }

        return if (!this.isNewProtocol) skipElementi(_elementi, _skip) else _elementi
    }

    /**
     * Runs whether or not the instance is measured, so unmeasured instances show their default
     * flag strings converted the same way.
     */
    fun estraiDebugFlags(context: Context): ArrayList<BmsElement> {

        val _elementi = getBaseListDebugFlags(context)
        _elementi[0].value = getFlagsAsHexString(this.alarm_bms) // alarm_bms
        _elementi[1].value = getFlagsAsHexString(this.alarm1_bms) // alarm1_bms
        _elementi[2].value = getFlagsAsHexString(this.alarm_mas) // alarm_mas
        _elementi[3].value = getFlagsAsHexString(this.flg_bms) // flg_bms
        _elementi[4].value = getFlagsAsHexString(this.flg1_bms) // flg1_bms
        _elementi[5].value = getFlagsAsHexString(this.flg_mas) // flg_mas

        return _elementi
    }

    /**
     * Returns 0 or 1 from index 0. An instance whose list is empty (getMisureBase, or getMisure2
     * stopped at the readiness check) makes this throw IndexOutOfBoundsException.
     */
    fun getAlarmGenerale(): Int {
        return this.alarm_warning_bms[0]
    }

    /**
     * True only when FLG1_BMS bit 3 was set during decoding.
     */
    fun getIsTransportActive(): Boolean {
        return this.flg_conc == 1
    }

    fun getIsBalancingActive(): Boolean {
        return this.balancing
    }

    /**
     * Both charger and load flags are single bits of FLG_BMS (bit 0 and bit 1), decoded by the
     * factories.
     */
    fun getIsChargerActive(): Boolean {
        return this.cmd_charg == 1
    }

    fun getIsLoadActive(): Boolean {
        return this.cmd_attr == 1
    }

    /**
     * Raw unsigned register value with no scaling applied.
     */
    fun getCharge(): Int {
        return this.soc_perc
    }

    /**
     * Widening the Float exposes its binary rounding: 3.3f becomes about 3.299999952.
     */
    fun getVoltageTot(): Double {
        return this.vbatt_tot.toDouble()
    }

    fun getCurrent(): Double {
        return this.current1.toDouble()
    }

    /**
     * Signed register value taken as is. getBmsTemperature below returns the shunt register the
     * same way.
     */
    fun getBattTemperature(): Int {
        return this.tempcell_PC
    }

    fun getBmsTemperature(): Int {
        return this.tempshunt_PC
    }

}
