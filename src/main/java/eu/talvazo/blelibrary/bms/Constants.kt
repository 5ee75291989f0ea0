/*
 * Holds station address bytes; 0xd8 appears in both internal arrays, visible only within this
 * module.
 */
package eu.talvazo.blelibrary.bms

object Constants {

    /* Indirizzi stazioni */
    const val INDIRIZZO_STAZIONE_LV_1_ALL = 0xc8

    internal val INDIRIZZI_STAZIONE_PELLATRA = arrayOf(0xc7, 0xd8)

    internal val INDIRIZZI_STAZIONE_1_SLAVE = arrayOf(0xd8)
}
