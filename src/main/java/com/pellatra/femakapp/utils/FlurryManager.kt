/*
 * Logs screen views to Flurry analytics: each Page constant carries an event name string, and
 * LogPage.page sends that name through FlurryAgent.logEvent.
 */
package com.pellatra.femakapp.utils

import com.flurry.android.FlurryAgent

object FlurryManager {
    enum class Page(private val keyPage: String) {
        HOME("Pagina Home"),

        DISPOSITIVI("Pagina Dispositivi"),

        BATTERIA("Pagina Batteria"),

        INFORMAZIONI_SISTEMA("Pagina Informazioni Sistema"),

        STATO("Pagina Stato"),

        TENSIONE_CELLE("Pagina Tensione Celle"),

        CONNETTI_ASSISTENZA("Pagina Connetti Assistenza"),

        ASSISTENZA_IN_CORSO("Pagina Assistenza in Corso");

        /**
         * Returns the event name, so changing a constant's string changes the event recorded in
         * Flurry.
         */
        fun getString(): String {
            return keyPage
        }
    }

    object LogPage {
        fun page(page: Page) {
            FlurryAgent.logEvent(page.getString())
        }
    }
}
