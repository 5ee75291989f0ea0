/*
 * Pairs a nullable string with a float; ordering compares only the float.
 */
package eu.talvazo.blelibrary.bms

class Cella(
        var posizione: String? = null, var valore: Float = 0f): Comparable<Cella> {

    override fun compareTo(other: Cella): Int {
        return valore.compareTo(other.valore)
    }
}
