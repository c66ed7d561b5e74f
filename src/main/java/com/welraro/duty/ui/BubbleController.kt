/*
 * Keeps one app-wide overlay bubble in step with a requested on/off flag. The public calls record
 * intent on the calling thread and then run work on the main looper. There, reconcile compares the
 * flag with the current BubbleView and attaches or detaches it. Attaching uses a cached window
 * context, bumps a generation counter, and records that context's densityDpi. This lets reclampNow
 * tell a density change, which needs a rebuild, from a plain size change, which re-seats the
 * window.
 */
package com.welraro.duty.ui

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Display
import android.view.WindowManager
import com.welraro.duty.DutyLog
import com.welraro.duty.probe.DeviceProbe
import java.util.concurrent.atomic.AtomicBoolean

/**
 * App-level manager for the floating bubble. Every public call may come from any thread and is
 * marshalled to the main thread. `reconcile()` re-reads the desired [wanted] state and makes the
 * bubble consistent with it (shown iff `wanted`, the device is not low-RAM and overlay permission
 * is granted). All wiring failures are logged and swallowed — the bubble must never crash the app.
 */
object BubbleController {
    /**
     * Created on first use; every immediate and delayed post below goes through this one
     * main-looper handler.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }

    // Set from any thread; the view state below is touched on the main thread only.
    @Volatile
    private var wanted = false
    /**
     * Set only after a successful attach and cleared by that view's onGone, so reconcile, which
     * attaches only when this is null, keeps at most one bubble.
     */
    private var view: BubbleView? = null

    // Context the current view was built on, and its density at that time.
    private var viewContext: Context? = null
    /**
     * Zero until the first attach; reclampNow compares it with the live densityDpi.
     */
    private var viewDensityDpi = 0

    // Overlay window context, created once and reused across views.
    private var windowContext: Context? = null

    // Generation token: each attach gets a new value, and a view's onGone callback only clears the
    // state if that view is still current. Prevents a stale old view tearing down a replacement
    // (e.g. after reclamp recreates it on a density change).
    private var generation = 0

    // Read off the main thread.
    @Volatile
    var shown = false
        private set

    /** Show the bubble on demand. Idempotent. */
    fun show(ctx: Context) {
        // Falls back to the passed context when it has no application context.
        appContext = ctx.applicationContext ?: ctx
        wanted = true
        // The flag is written before posting, so the posted reconcile reads the latest intent when
        // it runs.
        onMain { reconcile() }
    }

    /** User turned the bubble off. Idempotent. */
    fun hide() {
        wanted = false
        // Each posted reconcile reads wanted when it runs, not when it was posted, so a quick hide
        // then show from another thread ends with the last flag written.
        onMain { reconcile() }
    }

    /**
     * Re-seat the bubble after a configuration change. The window position is in raw pixels, so
     * it is returned to the current edge and vertical position; a density change rebuilds the
     * view at the new size. The second deferred pass catches any bounds update that lands after
     * the first. Safe to call repeatedly.
     */
    fun reclamp() {
        onMain { reclampNow() }
        // Runs on the main handler regardless of the caller's thread; guarded keeps a failure in
        // this second pass from escaping.
        main.postDelayed(
            {
                guarded("bubble_reclamp") { reclampNow() }
            },
            RECLAMP_AGAIN_MS,
        )
    }

    /**
     * Put the bubble up after boot. [onVisible] fires exactly once, when the bubble's first draw
     * has landed — or after [TIMEOUT_MS] if it never does, so the confirmation never strands the
     * caller.
     */
    fun showForBoot(ctx: Context, onVisible: () -> Unit) {
        // The timeout, the no-view path and the after-draw path all share this flag, so
        // compareAndSet lets only the first of them call onVisible.
        val confirmed = AtomicBoolean(false)
        val timer =
            Runnable {
                if (confirmed.compareAndSet(false, true)) {
                    guarded("bubble_boot_callback", onVisible)
                }
            }
        appContext = ctx.applicationContext ?: ctx
        wanted = true
        // A plain post, even on the main thread, arms the timeout before reconcile runs.
        main.post {
            main.postDelayed(timer, TIMEOUT_MS)
            guarded("bubble_boot") {
                reconcile()
                // This is null when wanted was cleared, a check failed, no app context was set or
                // addView failed. A bubble that already existed is reused, and whenDrawn then
                // posts its callback soon.
                val created = view
                if (created == null) {
                    // Nothing was attached: confirm now.
                    main.removeCallbacks(timer)
                    timer.run()
                } else {
                    created.whenDrawn {
                        // Swaps the 1000 ms deadline for a 150 ms one counted from the first
                        // frame. If whenDrawn returns early because the view is gone, the original
                        // timer stays armed.
                        main.removeCallbacks(timer)
                        // Give the first frame a moment to settle; the timer still bounds the wait.
                        main.postDelayed(timer, SHOWN_SETTLE_MS)
                    }
                }
            }
        }
    }

    /**
     * Runs inline on the main thread, so the caller sees reconcile's effects, such as shown, on
     * return.
     */
    private fun onMain(work: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            guarded("bubble", work)
        } else {
            main.post { guarded("bubble", work) }
        }
    }

    /**
     * Catches Exception only; Errors still propagate to the looper.
     */
    private fun guarded(tag: String, work: () -> Unit) {
        try {
            work()
        } catch (e: Exception) {
            DutyLog.e(tag, e)
        }
    }

    /**
     * With wanted set and a view already present, neither branch matches and nothing changes,
     * which is what makes repeated show calls idempotent.
     */
    private fun reconcile() {
        val current = view
        when {
            !wanted -> current?.detach()
            current == null -> {
                val app = appContext ?: return
                // If the RAM or overlay check fails, nothing is attached and shown stays false;
                // only a later show or showForBoot retries it.
                if (mayShow(app)) attachNew(app)
            }
        }
    }

    // Low-RAM devices skip the bubble outright.
    private fun mayShow(ctx: Context): Boolean =
        !DeviceProbe.lowRam(ctx) && Settings.canDrawOverlays(ctx)

    private fun attachNew(app: Context) {
        val context = windowContext(app)
        // Incremented before attach, so the callback captures this view's token and any later
        // attach makes it stale.
        val token = ++generation
        val created =
            BubbleView.attach(context) {
                // Only the current view may clear state; a replaced view's teardown is ignored.
                if (generation == token) {
                    view = null
                    shown = false
                }
            }
        if (created == null) {
            // Couldn't add the view (e.g. overlay revoked mid-flight). Leave shown=false.
            return
        }
        view = created
        viewContext = context
        // Read from the same window context that reclampNow reads later, so the two values are
        // comparable.
        viewDensityDpi = context.resources.configuration.densityDpi
        shown = true
    }

    private fun reclampNow() {
        val current = view ?: return
        val context = viewContext ?: return
        // Example: a bubble built at 420 dpi under a configuration now reporting 480 takes this
        // branch; equal values re-seat in place.
        if (context.resources.configuration.densityDpi != viewDensityDpi) {
            // Sizes are in pixels: rebuild the bubble for the new density.
            current.detach()
            reconcile()
            return
        }
        current.reclamp()
    }

    /**
     * Cached for the object's lifetime; later views reuse it, and its resources supply the
     * density.
     */
    private fun windowContext(app: Context): Context =
        windowContext ?: makeWindowContext(app).also { windowContext = it }

    /**
     * An overlay window context on the default display (API 30+); the app context before that or
     * when one can't be created.
     */
    private fun makeWindowContext(app: Context): Context {
        // API 30 offers createWindowContext only on a display context; API 31 adds the overload
        // that takes the display directly.
        if (Build.VERSION.SDK_INT >= 30) {
            val dm = app.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            val disp = dm?.getDisplay(Display.DEFAULT_DISPLAY)
            if (disp != null) {
                return try {
                    if (Build.VERSION.SDK_INT >= 31) {
                        app.createWindowContext(disp, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null)
                    } else {
                        app
                            .createDisplayContext(disp)
                            .createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null)
                    }
                } catch (e: RuntimeException) {
                    // Logs only the exception class name, then attaches through the application
                    // context.
                    DutyLog.w("bubble_window_context", e.javaClass.simpleName)
                    app
                }
            }
        }
        return app
    }

    // Application context used to (re)attach the bubble. Set by show()/showForBoot().
    @Volatile private var appContext: Context? = null

    // How long the boot path waits for the bubble's first draw before settling anyway.
    const val TIMEOUT_MS: Long = 1000L
    private const val SHOWN_SETTLE_MS: Long = 150L
    private const val RECLAMP_AGAIN_MS: Long = 500L
}
