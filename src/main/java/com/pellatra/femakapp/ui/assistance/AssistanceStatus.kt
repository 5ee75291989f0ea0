/*
 * Four named states, from not started through started, disconnected and closed.
 */
package com.pellatra.femakapp.ui.assistance

enum class AssistanceStatus {
    NOT_STARTED,
    STARTED,
    DISCONNECTED,
    CLOSED
}
