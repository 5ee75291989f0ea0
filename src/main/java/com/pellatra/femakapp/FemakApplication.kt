/*
 * Sets up the app's process-wide services once, when it starts. Koin gets the app, view-model and
 * activity modules with this Application as its Android context. Parse and Flurry are then set up
 * with keys and a server taken from BuildConfig.
 */
package com.pellatra.femakapp

import android.app.Application

import com.flurry.android.FlurryAgent
import com.parse.Parse
import com.pellatra.femakapp.di.Modules

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class FemakApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@FemakApplication)
            modules(Modules.appModule, Modules.viewModelModule, Modules.activityModule)
        }
        Parse.initialize(
            Parse.Configuration.Builder(this)
                .applicationId(BuildConfig.PARSE_APP_ID)
                .clientKey(BuildConfig.PARSE_CLIENT_KEY)
                .server(BuildConfig.PARSE_SERVER_URL)
                .build()
        )
        FlurryAgent.Builder().build(this, BuildConfig.FLURRY_API_KEY)
    }
}
