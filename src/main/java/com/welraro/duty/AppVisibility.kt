/*
 * Counts started activities in the main process and reports visibility to the duty service through
 * tellDuty. A hidden report is delayed by HIDDEN_AFTER_MS, and a return within that window cancels
 * it. Reports are deduplicated through last, but onServiceStarted forces one report per new
 * service session. Every send is gated by dutyMayRun on the stored status. isAppVisible combines
 * the flag set by noteFromMain with the process importance reported by ActivityManager.
 */
package com.welraro.duty

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * يتتبّع ظهور التطبيق في العملية الرئيسية ويُبلغ خدمة الدوام بتغيّره.
 */
internal object AppVisibility {
    /**
     * Null until noteFromMain is first called; isAppVisible treats null as requiring foreground
     * importance.
     */
    @Volatile
    private var fromMain: Boolean? = null    // الرؤية كما تُبلغها العملية الرئيسية

    /** عدد الأنشطة المبدوءة حالياً. */
    @Volatile
    private var activityStarted = 0

    /** مهلة قبل إبلاغ الاختفاء؛ عودة خلالها تُلغي الإبلاغ. */
    const val HIDDEN_AFTER_MS = 700L
    /**
     * Lazy, so the Handler is created on first use; the delayed hide and the service-start posts
     * run on the main looper.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Re-checks the count when it fires, so an activity started after posting suppresses the
     * hidden report.
     */
    private val tellHidden = Runnable {
        val app = app
        if (app != null && activityStarted == 0) tell(app, false)
    }
    /**
     * Null before the first report, so that first report is never skipped as a duplicate.
     */
    private var last: Boolean? = null           // آخر حالة رؤية أُبلغت
    private var lastServiceStart: Long? = null  // بدء جلسة الخدمة الأخير المُبلَّغ

    private var app: Application? = null
    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            activityStarted += 1
            // Only the 0-to-1 transition reports; a second activity starting while one is already
            // started sends nothing.
            if (activityStarted == 1) {
                main.removeCallbacks(tellHidden)      // عودة خلال المهلة — لا إبلاغ بالاختفاء
                if (last != true) tell(activity, true)
            }
        }
        override fun onActivityStopped(activity: Activity) {
            // Clamped at zero so that an unmatched stop cannot drive the count negative.
            activityStarted = (activityStarted - 1).coerceAtLeast(0)
            // تغيير الإعدادات (كدوران الشاشة) لا يُعدّ اختفاءً.
            if (activityStarted != 0 || activity.isChangingConfigurations) return
            // يؤجَّل إبلاغ الاختفاء [HIDDEN_AFTER_MS] وتُلغيه عودة خلال المهلة.
            main.removeCallbacks(tellHidden)
            // Removing the pending callback first keeps only one hide report queued, so its delay
            // restarts from the latest stop.
            main.postDelayed(tellHidden, HIDDEN_AFTER_MS)
        }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /** يُسجَّل مرّة واحدة فقط؛ ويُبلغ في البداية بأنّ التطبيق غير ظاهر. */
    fun register(app: Application) {
        // Repeated calls return here, so the callbacks are never registered twice.
        if (this.app != null) return
        this.app = app
        app.registerActivityLifecycleCallbacks(callbacks)
        // Sets last to false, so the first activity start then reports visible.
        tell(app, false)
    }

    /** هل يوجد نشاط مبدوء في هذه العملية؟ */
    val visibleInMain: Boolean get() = activityStarted > 0

    /**
     * Only records the flag; nothing is sent to the service here.
     */
    fun noteFromMain(visible: Boolean) { fromMain = visible }

    /** يُعيد إبلاغ الخدمة بالرؤية مرّة لكلّ جلسة خدمة جديدة. */
    fun onServiceStarted(ctx: Context, serviceStartedAtWallMs: Long) {
        // `applicationContext` يعيش ما تعيش العملية، فلا يُحفَظ سياق عابر.
        val c = ctx.applicationContext ?: ctx
        main.post {
            // Deduplicates by session start time: the same timestamp again does nothing, while a
            // new one forces a report even if last is unchanged.
            if (lastServiceStart == serviceStartedAtWallMs) return@post
            lastServiceStart = serviceStartedAtWallMs
            tell(c, visibleInMain, force = true)
        }
    }

    /** يُبلغ الخدمة بالرؤية إن تغيّرت، أو دائماً مع `force`. */
    private fun tell(ctx: Context, visible: Boolean, force: Boolean = false) {
        if (!force && last == visible) return
        last = visible
        tellDuty(ctx, "com.welraro.duty.VISIBILITY") {
            putExtra("com.welraro.duty.visible", visible)
        }
    }

    /** يرسل أمراً إلى خدمة الدوام إن كان يجوز تشغيلها. */
    internal fun tellDuty(ctx: Context, action: String, fill: Intent.() -> Unit = {}) {
        if (!dutyMayRun(ctx)) return
        try {
            DutyCommandReceiver.send(ctx, action, fill)
        } catch (e: RuntimeException) {
            DutyLog.w("tell_duty", "$action ${e.javaClass.simpleName}")
        }
    }

    /** يجوز التشغيل ما دامت الحالة المخزَّنة موجودة وليست OFF. */
    internal fun dutyMayRun(ctx: Context): Boolean =
        DutyStore.readStatus(ctx)?.optStringOrNull("state")?.let { it != StatusState.OFF.wire } ?: false

    /** رؤية التطبيق بحسب أهمّية عمليته وإشارة العملية الرئيسية. */
    fun isAppVisible(ctx: Context): Boolean {
        val fromMain = this.fromMain
        // Without an ActivityManager, the result rests on the main-process flag alone.
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return fromMain == true
        // If this package's process is not in the running list, the result is false.
        return am.runningAppProcesses
            ?.firstOrNull { it.processName == ctx.packageName }
            ?.let {
                when (fromMain) {
                    // العملية الرئيسية تراه ظاهراً: يكفي أن تكون العملية مرئية.
                    true -> it.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                    // An explicit hidden flag from the main process overrides any importance
                    // value.
                    false -> false
                    // بلا إشارة من العملية الرئيسية: يُشترط أن تكون في المقدّمة.
                    null -> it.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                }
            }
            ?: false
    }
}
