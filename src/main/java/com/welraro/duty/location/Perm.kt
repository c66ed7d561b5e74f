/*
 * Answers which location permissions the app currently holds by checking each one against the
 * given context.
 */
package com.welraro.duty.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Which location permissions are held.
 */
object Perm {
    fun hasFine(ctx: Context) = granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
    fun hasCoarse(ctx: Context) = granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Before Q there is no separate background permission. */
    fun hasBackground(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            granted(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            true
        }

    /**
     * Fine or coarse access is enough for foreground use; background use also needs the background
     * grant, which is always treated as held before Q.
     */
    fun hasLocation(ctx: Context, background: Boolean): Boolean =
        (hasFine(ctx) || hasCoarse(ctx)) && (!background || hasBackground(ctx))

    private fun granted(ctx: Context, perm: String) =
        ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED
}
