package com.pellatra.femakapp.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.pellatra.femakapp.R
import com.pellatra.femakapp.ui.base.BaseActivity
import com.pellatra.femakapp.ui.main.MainActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class SplashActivity : BaseActivity() {

    val viewModel: SplashViewModel by viewModel()
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Posted to the main looper so intentMain runs on the UI thread after 2000 ms, unless the
        // splash is destroyed first.
        handler.postDelayed({
            intentMain()
        }, 2000)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun intentMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish() drops the splash from the back stack, so Back from MainActivity does not return
        // here.
        finish()
    }

}
