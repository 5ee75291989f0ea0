/*
 * Stateless helpers: a random six-character session id, the installed app's version code and name
 * read from PackageManager, a dotted version string packed into an integer, a combined version
 * label and a darkened colour.
 */
package com.pellatra.femakapp.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.graphics.Color
import android.os.Build
import java.security.SecureRandom

object Commons {
    private val characters = "ABCDEFGHIJKLMNPQRSTUVWXYZ123456789"

    private val secureRandom = SecureRandom()

    // random string
    fun generateSessionId(): String {
        // Builds six characters, each picked by SecureRandom from the characters alphabet.
        var id = ""
        for (i in 0 until 6) {
            id += characters[secureRandom.nextInt(characters.length)]
        }
        return id
    }

    fun getAppVersionCode(context: Context): Long {
        val pm = context.packageManager
        val packageName = context.packageName

        // longVersionCode exists from API 28 (P); older devices only offer the int versionCode,
        // which is widened here to Long.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pm.getPackageInfo(packageName, 0).longVersionCode
        } else {
            pm.getPackageInfo(packageName, 0).versionCode.toLong()
        }
    }

    fun getAppVersionName(context: Context): String {
        val packageManager = context.packageManager
        val packageInfo: PackageInfo = packageManager.getPackageInfo(context.packageName, 0)
        return packageInfo.versionName
    }

    fun getAppVersionNameInt(versionString: String): Int {
        var versionCode = 0
        var multiplier = 1

        // Reversed so the last component gets weight 1, the next 100, then 10000: "1.2.3" gives 3
        // + 200 + 10000 = 10203.
        val digits = versionString.split(".").reversed()

        for (digit in digits) {
            // A non-numeric component such as "3-beta" makes the whole result -1, as does a
            // version that sums to zero.
            val v = digit.toIntOrNull() ?: return -1
            versionCode += v * multiplier
            multiplier *= 100
        }

        return if (versionCode == 0) -1 else versionCode
    }

    fun getCompleteAppVersion(context: Context): String{

        val versionName = getAppVersionName(context)
        val versionCode = getAppVersionCode(context)

        var localizedBuild = ""

        return if (localizedBuild.isEmpty()) {
            "$versionName - $versionCode"
        } else {
            "$versionName - $versionCode $localizedBuild"
        }
    }

    fun getDarkColor(color: Int): Int{
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        // Halving the HSV value darkens the colour but keeps hue and saturation; HSVToColor
        // returns the result fully opaque.
        hsv[2] /= 2f
        return Color.HSVToColor(hsv)
    }
}
