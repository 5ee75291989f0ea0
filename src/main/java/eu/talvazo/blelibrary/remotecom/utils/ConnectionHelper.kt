/*
 * Reports whether the active network uses Wi-Fi or cellular transport. It uses network
 * capabilities on newer platforms and the older network-info API otherwise.
 */
package eu.talvazo.blelibrary.remotecom.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

object ConnectionHelper {
    fun isInternetConnectionAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            val network = cm.activeNetwork
            if (network != null) {
                val capabilities = cm.getNetworkCapabilities(network)
                // Other transports, such as Ethernet, or capabilities that cannot be read, give
                // false.
                return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            }
        } else {
            val netInfo = cm.activeNetworkInfo
            // On the older API, the network must be both connected and of Wi-Fi or mobile type.
            return if (netInfo != null && netInfo.isConnected) {
                (netInfo.type == ConnectivityManager.TYPE_WIFI
                        || netInfo.type == ConnectivityManager.TYPE_MOBILE)
            } else false
        }
        // Reached only when the newer branch finds no active network.
        return false
    }
}
