/*
 * Picks which LocationManager providers to request, from the API level, fine permission and wanted
 * accuracy. continuous feeds choose, and changed compares its result with a registered set while
 * ignoring a fallback gps. The private exists check hides the API 31 split between hasProvider and
 * the provider list.
 */
package com.welraro.duty.location

import android.location.LocationManager
import android.os.Build
import com.welraro.duty.Accuracy

/** Provider selection. */
object Providers {
    /** Whether the provider delivers precise fixes. */
    fun precise(provider: String): Boolean =
        provider == LocationManager.GPS_PROVIDER ||
            (Build.VERSION.SDK_INT >= 31 && provider == LocationManager.FUSED_PROVIDER)

    /** gps only with fine permission. */
    fun gps(lm: LocationManager, fine: Boolean): String? = when {
        fine && lm.exists(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
        else -> null
    }

    /** Providers for a one-shot fix: fused (or gps without it), then network. */
    fun oneShot(lm: LocationManager, fine: Boolean): List<String> = listOfNotNull(
        if (Build.VERSION.SDK_INT >= 31 && lm.hasProvider(LocationManager.FUSED_PROVIDER)) {
            // listOfNotNull drops absent entries, so the list holds zero, one or two providers.
            LocationManager.FUSED_PROVIDER
        } else gps(lm, fine),
        network(lm),
    )

    /** fused alone where it exists, otherwise chosen from gps and network. */
    fun continuous(lm: LocationManager, fine: Boolean, accuracy: Accuracy): List<String> {
        // From API 31 fused alone is returned whatever the accuracy or permission.
        if (Build.VERSION.SDK_INT >= 31 && lm.hasProvider(LocationManager.FUSED_PROVIDER)) {
            return listOf(LocationManager.FUSED_PROVIDER)
        }
        val net = network(lm)
        // Below API 31 with both present, BALANCED with network enabled gives [network], while
        // HIGH or a disabled network gives [gps, network].
        return choose(gps(lm, fine), net,
            networkOn = net != null && lm.isProviderEnabled(net), accuracy)
    }

    /** Below "high", network alone if it exists and is enabled; otherwise
     *  gps and network, whichever exist. */
    fun choose(
        gps: String?, network: String?, networkOn: Boolean, accuracy: Accuracy,
    ): List<String> =
        if (accuracy == Accuracy.HIGH || network == null || !networkOn) {
            listOfNotNull(gps, network)
        } else listOf(network)

    /** Whether the wanted providers differ from the registered ones, not
     *  counting a gps fallback. */
    fun changed(wanted: List<String>, registered: Set<String>, gpsFallback: Boolean): Boolean =
        wanted.toSet() != (if (gpsFallback) registered - LocationManager.GPS_PROVIDER else registered)

    private fun network(lm: LocationManager): String? =
        LocationManager.NETWORK_PROVIDER.takeIf { lm.exists(it) }

    /** hasProvider from API 31, the provider list below. */
    private fun LocationManager.exists(name: String): Boolean =
        if (Build.VERSION.SDK_INT >= 31) hasProvider(name) else name in allProviders
}
