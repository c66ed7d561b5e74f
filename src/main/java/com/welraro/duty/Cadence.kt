/*
 * mode ranks the device state by precedence. plan turns the chosen mode and the server config into
 * location parameters, a tick period, a watchdog delay and a wake-lock decision. alarm then reads
 * the plan and schedules either the next pacemaker tick or a watchdog that fires if ticks stop
 * arriving.
 */
package com.welraro.duty

/**
 * قرارات الإيقاع: الوضع والخطة وموعد المنبّه. دوالّ محضة بلا ساعة ولا حالة:
 * [plan] تأخذ المدخلات وتُعيد خطة، و[alarm] تُعيد المنبّه من الخطة.
 */
internal object Cadence {
    const val WATCHDOG_SLACK_MS = 15_000L
    const val WATCHDOG_MIN_MS = 75_000L
    const val PACEMAKER_LEAD_MS = 10_000L
    // هامش أطول للنبضة حين يكون الجهاز في خمول عميق.
    const val PACEMAKER_LEAD_DOZE_MS = 65_000L
    private const val ALARM_MIN_LEAD_MS = 1_000L
    const val LOW_BATTERY_PCT = 15
    const val LOW_BATTERY_FIX_MS = 60_000L
    const val TASK_REMOVED_WATCHDOG_MS = 60_000L

    fun mode(
        carrying: Boolean,
        visible: Boolean,
        moving: Boolean,
        lowBattery: Boolean,
        screenOn: Boolean,
    ): Mode = when {
        // The first match wins: carrying beats visibility, which beats movement, low battery and
        // screen state; for example, moving with low battery yields MOVING.
        carrying -> Mode.ORDER
        visible -> Mode.VISIBLE
        moving -> Mode.MOVING
        lowBattery -> Mode.LOW_BATTERY
        screenOn -> Mode.STILL
        else -> Mode.STILL_DARK
    }

    fun plan(
        mode: Mode,
        cfg: ServerCfg,
        screenOn: Boolean,
        deepIdle: Boolean,
        carrying: Boolean,
        lowBattery: Boolean,
    ): Plan {
        // The downgraded policy is both stored in the plan and used for the long-wake decision.
        val wakelock = effectivePolicy(cfg.wakelock, carrying, lowBattery)
        val tickMs = tickMs(mode, cfg)
        val longWake = holdLongWake(wakelock, carrying, deepIdle)
        return Plan(
            mode,
            locParams(mode, cfg),
            tickMs,
            watchdogDelayMs(tickMs),
            longWake,
            wakelock,
            longWake || screenOn,
        )
    }

    /** دقّة الموقع وفترة التحديث بحسب الوضع. */
    fun locParams(mode: Mode, cfg: ServerCfg): LocParams {
        val priority: Accuracy = when (mode) {
            Mode.ORDER, Mode.VISIBLE -> Accuracy.HIGH
            Mode.MOVING -> cfg.prioMoving
            Mode.STILL, Mode.STILL_DARK -> cfg.prioStill
            Mode.LOW_BATTERY -> Accuracy.BALANCED
        }
        val idle = cfg.fixIdleMs
        val moving = cfg.fixMovingMs
        // مع البطارية الضعيفة لا تقلّ الفترة عن [LOW_BATTERY_FIX_MS].
        val interval = when (mode) {
            Mode.ORDER, Mode.VISIBLE, Mode.MOVING -> moving
            Mode.STILL, Mode.STILL_DARK -> idle
            // Example: fixIdleMs 30,000 becomes 60,000, while 90,000 stays 90,000.
            Mode.LOW_BATTERY -> idle.coerceAtLeast(LOW_BATTERY_FIX_MS)
        }
        // The interval fills the second and fourth arguments, and the third is half of it; for
        // example, 10,000 ms gives 5,000 ms.
        return LocParams(priority, interval, interval / 2, interval)
    }

    /** فترة الدورة بالميلي ثانية بحسب الوضع. */
    fun tickMs(mode: Mode, cfg: ServerCfg): Long = when (mode) {
        // Config values are in seconds; for example, tickOrderS 20 gives 20,000 ms.
        Mode.ORDER -> cfg.tickOrderS * 1000L
        Mode.VISIBLE, Mode.MOVING -> cfg.tickMovingS * 1000L
        Mode.STILL -> cfg.tickIdleS * 1000L
        Mode.STILL_DARK, Mode.LOW_BATTERY -> cfg.tickIdleDarkS * 1000L
    }

    /** مع البطارية الضعيفة وبلا طلب تُخفَّض سياسة ALWAYS إلى IDLE. */
    fun effectivePolicy(policy: WakePolicy, carrying: Boolean, lowBattery: Boolean): WakePolicy =
        if (policy == WakePolicy.ALWAYS && lowBattery && !carrying) WakePolicy.IDLE else policy

    /** هل يُمسَك قفل الإيقاظ الطويل بحسب السياسة؟ */
    fun holdLongWake(policy: WakePolicy, carrying: Boolean, deepIdle: Boolean): Boolean = when (policy) {
        WakePolicy.ALWAYS -> true
        // Under IDLE, the long wake lock is held only in deep idle or while carrying.
        WakePolicy.IDLE -> deepIdle || carrying
        WakePolicy.ORDER -> carrying
        WakePolicy.NEVER -> false
    }

    /** مهلة الحارس: ضعف الدورة مع هامش، وبحدّ أدنى [WATCHDOG_MIN_MS]. */
    fun watchdogDelayMs(tickMs: Long): Long = maxOf(WATCHDOG_MIN_MS, 2 * tickMs + WATCHDOG_SLACK_MS)

    fun alarm(plan: Plan, deepIdle: Boolean, lastTickAt: Long, nextTickAt: Long, now: Long): AlarmPlan {
        // A watchdog alarm is always at least 1 s ahead of now.
        val earliest = now + ALARM_MIN_LEAD_MS
        if (plan.watchdogRole) {
            // Example: a 30,000 ms tick gives a watchdog delay of max(75,000, 2·30,000+15,000) =
            // 75,000, so lastTickAt 100,000 with now 120,000 yields 175,000.
            return AlarmPlan.Watchdog(maxOf(earliest, lastTickAt + plan.watchdogMs))
        }
        val lead = if (deepIdle) PACEMAKER_LEAD_DOZE_MS else PACEMAKER_LEAD_MS
        // Fires at the planned tick but never sooner than the lead; for example, nextTickAt of
        // now+5,000 becomes now+10,000, or now+65,000 in deep idle.
        return AlarmPlan.Pacemaker(maxOf(nextTickAt, now + lead))
    }
}
