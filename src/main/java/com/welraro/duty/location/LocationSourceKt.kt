/*
 * Helpers that adapt a Handler into an Executor and fetch the LocationManager.
 */
@file:JvmName("LocationSourceKt")

package com.welraro.duty.location

import android.content.Context
import android.location.LocationManager
import android.os.Handler
import java.util.concurrent.Executor

// Runs each task by posting it to this handler.
internal fun Handler.asExecutor(): Executor = Executor { post(it) }

/**
 * Null when the service is missing or is not a LocationManager.
 */
internal fun Context.locationManager(): LocationManager? =
    getSystemService(Context.LOCATION_SERVICE) as? LocationManager
