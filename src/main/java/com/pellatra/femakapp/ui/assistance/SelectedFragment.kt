/*
 * Values of the view model's current-screen LiveData, which starts at CONNECT.
 */
package com.pellatra.femakapp.ui.assistance

enum class SelectedFragment {
    CONNECT,
    ASSISTANCE
}
