/*
 * States for Result.status; LOADING is never set by Result's own factories.
 */
package com.pellatra.femakapp.data.viewmodel

enum class Status {
    SUCCESS,
    LOADING,
    ERROR
}
