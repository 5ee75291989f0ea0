/*
 * Koin module definitions for the app's object graph. One BleManager is built from the Android
 * application, and each view model takes its constructor arguments from the graph by type.
 */
package com.pellatra.femakapp.di

import eu.talvazo.blelibrary.BleManager
import com.pellatra.femakapp.ui.assistance.AssistanceViewModel
import com.pellatra.femakapp.ui.batteryinfo.BatteryInfoViewModel
import com.pellatra.femakapp.ui.devices.DevicesViewModel
import com.pellatra.femakapp.ui.main.MainViewModel
import com.pellatra.femakapp.ui.splash.SplashViewModel
import io.reactivex.disposables.CompositeDisposable
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

object Modules {
    val appModule = module {
        // A single definition, so every view model that asks for a BleManager gets the same
        // instance.
        single { BleManager(androidApplication()) }
    }

    val viewModelModule = module {

        viewModel { SplashViewModel(get()) }

        viewModel { MainViewModel(get(), get()) }

        viewModel { DevicesViewModel(get(), get()) }

        viewModel { BatteryInfoViewModel(get(), get()) }

        viewModel { AssistanceViewModel(get(), get()) }

    }

    val activityModule = module {
        // A factory definition, so each injection gets a new CompositeDisposable and disposing one
        // leaves the others intact.
        factory { CompositeDisposable() }
    }
}
