/*
 * Holds a CompositeDisposable for the splash screen and disposes it when the ViewModel is cleared
 * or when asked to explicitly.
 */
package com.pellatra.femakapp.ui.splash

import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable

class SplashViewModel(val compositeDisposable: CompositeDisposable) : ViewModel() {

    override fun onCleared() {
        compositeDisposable.dispose()
        super.onCleared()
    }

    fun disposeCompositeDisposable() {
        compositeDisposable.dispose()
    }
}
