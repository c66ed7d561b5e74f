/*
 * Keeps the stored duty and the status blob the page reads in step. stop tears down the session,
 * its alarm and its alerts, records the end, and then publishes OFF. patch rewrites the stored
 * session, and the publish helpers build a StatusView and hand it to publish. publish writes the
 * blob to disk before broadcasting, so any listener that reacts reads the new status.
 */
package com.welraro.duty

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import org.json.JSONObject

/**
 * Everything that has to happen when the duty on disk changes.
 *
 * The disk is updated first and *then* the page is told.
 */
object StoredDuty {
    fun stop(
        ctx: Context,
        reason: LocalStop,
    ) {
        // The session is loaded before it is cleared so its dutyId can still go into the ended
        // record. With nothing stored, no record is appended, but clearing and publishing OFF
        // still happen.
        val before = DutyStore.loadSession(ctx)
        DutyStore.clearSession(ctx)
        WakeAlarm.cancel(ctx)
        DutyNotifications.cancelAlerts(ctx)
        before?.let {
            DutyStore.appendEnded(ctx, reason.endReason, it.dutyId, System.currentTimeMillis())
        }
        publish(ctx, StatusView.OFF)
    }

    /** Applies [patch] to disk if a duty is stored; no-op (returns null) otherwise. */
    fun patch(
        ctx: Context,
        patch: UpdatePatch,
    ): SessionConfig? {
        val stored = DutyStore.loadSession(ctx) ?: return null
        val patched = patch.applyTo(stored)
        // The session is written only when the result differs from the stored one. The patched
        // value is returned either way.
        if (patched != stored) DutyStore.patchSession(ctx, patched)
        return patched
    }

    fun publishNotRunning(
        ctx: Context,
        session: SessionConfig,
    ) {
        // Only the session's identity and carrying fields are filled in. Availability and sync
        // fields keep their defaults, and the block reason comes from the store.
        publish(
            ctx,
            StatusView(
                state = StatusState.BLOCKED,
                dutyId = session.dutyId,
                seq = session.seq,
                carrying = session.carrying,
                orderNumber = session.orderNumber,
                blocked = DutyStore.blocked(ctx),
            ),
        )
    }

    /** Publishes OFF if the stored status says anything other than OFF. */
    fun publishOffIfStale(ctx: Context) {
        val current = DutyStore.readStatus(ctx)?.optStringOrNull("state")
        // Nothing is published when there is no stored status, no readable state, or the state is
        // already OFF.
        if (current != null && current != StatusState.OFF.wire) publish(ctx, StatusView.OFF)
    }

    /**
     * Writes [view] as the status blob, with times converted to wall clock, and
     * broadcasts within the app that the status changed. Only the running service passes its
     * [queued] count and [startedAtWall]; every other caller leaves them at 0 and null.
     */
    fun publish(
        ctx: Context,
        view: StatusView,
        queued: Int = 0,
        startedAtWall: Long? = null,
    ) {
        DutyStore.writeStatus(
            ctx,
            view.toJson(SystemClock.elapsedRealtime(), System.currentTimeMillis(), queued, startedAtWall),
        )
        // setPackage limits delivery of the broadcast to this app's own receivers.
        ctx.sendBroadcast(Intent("com.welraro.duty.STATUS").setPackage(ctx.packageName))
    }
}
