/*
 * Maps a numeric element id from the BLE library's BMS objects to the string resource the app uses
 * as its label. AlarmAdapter calls it for every alarm. GenericAdapter and VoltagesAdapter call it
 * only when an element brings no text of its own.
 */
package com.pellatra.femakapp.ui.adapters

import com.pellatra.femakapp.R

object ElementIdMapper {

    /**
     * Ids 1 to 18 give the desc_alarm_bms_ labels, 19 to 29 the desc_info_bms_ ones, 30 to 32 the
     * desc_voltages_bms_ ones, and 33 to 38 the alarm and flag labels. For example, id 22 returns
     * R.string.desc_info_bms_cells_number. Any id outside 1 to 38, including 0 and negatives,
     * returns -1, which is not a resource id, so callers that hand the result to getString need
     * ids within that range.
     */
    fun getStringResId(libElementId: Int): Int {
        return when(libElementId) {
            1 -> R.string.desc_alarm_bms_all_general
            2 -> R.string.desc_alarm_bms_max_discharge_current
            3 -> R.string.desc_alarm_bms_max_discharge_current_2
            4 -> R.string.desc_alarm_bms_max_charging_current
            5 -> R.string.desc_alarm_bms_battery_high_temp
            6 -> R.string.desc_alarm_bms_high_temp
            7 -> R.string.desc_alarm_bms_master_high_temp
            8 -> R.string.desc_alarm_bms_max_charging_voltage
            9 -> R.string.desc_alarm_bms_min_discharge_voltage
            10 -> R.string.desc_alarm_bms_min_discharge_voltage_stored
            11 -> R.string.desc_alarm_bms_energy_level_min
            12 -> R.string.desc_alarm_bms_battery_low_temp_charging
            13 -> R.string.desc_alarm_bms_min_charging_voltage
            14 -> R.string.desc_alarm_bms_max_discharge_voltage
            15 -> R.string.desc_alarm_bms_battery_low_temp_discharge
            16 -> R.string.desc_alarm_bms_timer_alarm
            17 -> R.string.desc_alarm_bms_e2prom_alarm
            18 -> R.string.desc_alarm_bms_serial_alarm
            19 -> R.string.desc_info_bms_device_type
            20 -> R.string.desc_info_bms_system_config
            21 -> R.string.desc_info_bms_sw_version
            22 -> R.string.desc_info_bms_cells_number
            23 -> R.string.desc_info_bms_date_hour
            24 -> R.string.desc_info_bms_charging_cycles
            25 -> R.string.desc_info_bms_i_max_counter
            26 -> R.string.desc_info_bms_discharge_duration
            27 -> R.string.desc_info_bms_charge_duration
            28 -> R.string.desc_info_bms_nominal_capacity
            29 -> R.string.desc_info_bms_instant_capacity
            30 -> R.string.desc_voltages_bms_highest
            31 -> R.string.desc_voltages_bms_lowest
            32 -> R.string.desc_voltages_bms_mean
            33 -> R.string.desc_alarm_bms
            34 -> R.string.desc_alarm1_bms
            35 -> R.string.desc_alarm_mas
            36 -> R.string.desc_flg_bms
            37 -> R.string.desc_flg1_bms
            38 -> R.string.desc_flg_mas
            else -> -1
        }
    }

}
