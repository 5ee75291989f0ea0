/*
 * Runs the app under Robolectric from its manifest launcher entry and checks where the splash
 * leads. launchHome follows the splash to MainActivity by reading the intent the splash started,
 * then builds that screen from the same intent, so the tests see the real hand-off. Koin is
 * started by the Application's onCreate and is stopped after each test.
 */
package com.pellatra.femakapp

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pellatra.femakapp.ui.batteryinfo.BatteryInfoActivity
import com.pellatra.femakapp.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The launcher start through the manifest's Application (Back on the splash stops it),
 * and the home screen.
 * launchFromLauncher is also the README's start command: it prints the screen in front and saves
 * target/screen-home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // The Application's onCreate calls startKoin for each test, and without a stop here the
        // next start would find Koin already running.
        stopKoin()
    }

    private fun launchHome(): MainActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class is loaded by the name in the launcher intent, so the test follows whatever
        // activity the manifest marks as launcher.
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        // Runs main-looper tasks due within two seconds; the asserts below show that the splash
        // finishes and starts the next screen in that time.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        val next = shadowOf(splash).nextStartedActivity
        assertTrue(splash.isFinishing)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // MainActivity is built from the very intent the splash sent, so its extras and flags
        // carry over.
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    @Test
    fun launchFromLauncher() {
        val home = launchHome()
        val texts = mutableListOf<String>()
        fun collect(v: View) {
            // A hidden view is skipped together with all of its children, because the return comes
            // before the descent.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        val root = home.window.decorView
        collect(root)
        println("Screen in front: ${home.javaClass.name}")
        texts.forEach { println("  text: $it") }
        // coerceAtLeast(1) keeps createBitmap from failing when the window has no size yet.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen-home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(texts.any { it.contains("1.0.10 - 11") })
    }

    @Test
    fun backOnTheSplashOpensNothing() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        // Back is pressed before the two-second window runs out, and then the splash is torn down.
        splash.get().onBackPressed()
        splash.pause().stop().destroy()
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        // After the window is waited out, nothing has been started.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun batteryButtonAsksForLocationThenOpensBatteryScreen() {
        val home = launchHome()
        home.findViewById<View>(R.id.button_battery_management).performClick()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(home).lastRequestedPermission.requestedPermissions[0])
        // generateSequence drains every started intent until it reaches null, so no queued intent
        // may be for the battery screen.
        assertTrue(generateSequence { shadowOf(home).nextStartedActivity }.none { it.component?.className == BatteryInfoActivity::class.java.name })

        // With the permission granted and Bluetooth on, the same button now opens the battery
        // screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        home.findViewById<View>(R.id.button_battery_management).performClick()
        val started: Intent = shadowOf(home).nextStartedActivity
        assertEquals(BatteryInfoActivity::class.java.name, started.component!!.className)
    }
}
