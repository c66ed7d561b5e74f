/*
 * Restarts the duty service after a boot or an app replacement, unless a live service exists or no
 * session is stored. onReceive maps the action to an Origin, ignores all others, and holds the
 * broadcast with goAsync while resume runs. A boot still locked only posts the unlock reminder
 * when the on-duty flag is set.
 */
package com.welraro.duty

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Resumes a stored duty after a boot or an app update.
 */
class DutyBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val origin = when (intent.action) {
            in BOOT_ACTIONS -> Origin.BOOT
            Intent.ACTION_MY_PACKAGE_REPLACED -> Origin.UPDATED
            Intent.ACTION_LOCKED_BOOT_COMPLETED -> {
                // The storage stays locked until the first unlock, so the duty can't resume yet;
                // BOOT_COMPLETED cancels this reminder once it can.
                DutyStore.onDutyFlag(context)
                    ?.let { DutyNotifications.alert(context, Alert.LOCKED_BOOT, it.lang) }
                return
            }
            else -> return
        }
        val ctx = context.applicationContext ?: context
        DutyService.prepareProcess(ctx)
        val finish = BroadcastFinish(goAsync())
        try {
            resume(ctx, origin, finish)
        } finally {
            finish.close()
        }
    }

    private fun resume(ctx: Context, origin: Origin, finish: BroadcastFinish) {
        // Cleared on every handled broadcast, before any early return.
        DutyNotifications.cancel(ctx, Alert.LOCKED_BOOT)

        if (DutyService.instance?.alive == true) return
        if (DutyStore.loadSession(ctx) == null) {
            // With no stored session, the on-duty flag is cleared and an off state is published
            // instead of starting.
            DutyStore.markOnDutyFlag(ctx, null)
            StoredDuty.publishOffIfStale(ctx)
            return
        }
        DutyLog.i("boot_start", origin.name)
        ServiceStarter.start(ctx, origin, null, finish.handOff())
    }

    companion object {
        val BOOT_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            // Vendor quick-boot forms of the boot broadcast.
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
        )
    }
}
