package com.welraro.duty.net

/**
 * A small snapshot of UI-side state. Every field is nullable; null means
 * the value is unknown.
 */
data class UiInfo(
        val notif: Boolean? = null,
        val offersCh: Boolean? = null,
        val dutyCh: Boolean? = null,
        val alertsCh: Int? = null,
        val overlay: Boolean? = null,
        val visible: Boolean? = null,
        val interactive: Boolean? = null,
        val lowRam: Boolean? = null,
)
