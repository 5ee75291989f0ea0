/*
 * Holds an outcome as a status plus either data or a throwable; the factories build only SUCCESS
 * and ERROR, never LOADING.
 */
package com.pellatra.femakapp.data.viewmodel

class Result<out T>(val status: Status, val data: T?, val throwable: Throwable?) {

    companion object {
        fun <T> success(data: T): Result<T> = Result(Status.SUCCESS, data, null)

        fun <T> error(throwable: Throwable): Result<T> = Result(Status.ERROR, null, throwable)
    }
}
