/*
 * Sections of the battery screen; the ViewModel tracks the selection, starting at GENERAL.
 */
package com.pellatra.femakapp.ui.batteryinfo

enum class SelectedFragment {
    GENERAL,
    STATUS,
    VOLTAGES,
    INFO
}
