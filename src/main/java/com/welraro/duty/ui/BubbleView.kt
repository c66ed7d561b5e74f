/*
 * Builds and runs one circular overlay window showing the app icon. The window is a fixed square:
 * the circle plus a shadow margin on each side. attach places it from saved preferences and, only
 * after addView succeeds, wraps it in a BubbleView and installs the touch listener. The listener
 * separates taps from drags by touch slop and moves the window during a drag. On release it
 * animates the window to the nearer edge and saves the side and height. restingX and restingY
 * serve both first placement and reclamp, so both agree on the resting spot; detach removes the
 * window and reports once through onGone.
 */
package com.welraro.duty.ui

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Outline
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A draggable launcher bubble drawn over other apps in an overlay window. A drag snaps it to the
 * nearest screen edge and remembers the side and height; a tap opens the app.
 *
 * Drag/tap/snap are driven by a touch listener on the root view. [detach] cleans up and fires
 * [onGone] exactly once.
 */
class BubbleView private constructor(
    private val context: Context,
    private val windowManager: WindowManager,
    private val root: FrameLayout,
    private val params: WindowManager.LayoutParams,
    private val onGone: () -> Unit,
) {
    /**
     * Set once by detach; after that, reclamp and whenDrawn return early and onGone is not called
     * again.
     */
    private var gone = false

    // Window width/height in pixels: the fixed square the view was attached at.
    private val windowSize = params.width

    /**
     * Negative: 4dp − 8dp, e.g. 12 − 24 = −12 px at density 3.0. The window then hangs past the
     * screen edge while the circle sits 4dp inside.
     */
    private val edge =
        dp(context, EDGE_DP) - dp(context, SHADOW_DP)

    /**
     * Zero until listen runs; reclamp replaces them, and the drag clamp and settle both read them.
     */
    private var screenWidth = 0
    private var screenHeight = 0

    /**
     * The running edge-snap animation, cancelled by a new touch, by reclamp and by detach.
     */
    private var snap: ValueAnimator? = null

    private fun listen(sw: Int, sh: Int) {
        screenWidth = sw
        screenHeight = sh
        // These locals are captured by the listener closure and hold one gesture's state at a time
        // for the view's lifetime.
        val slop = ViewConfiguration.get(context).scaledTouchSlop
        var downRawX = 0f
        var downRawY = 0f
        var downX = 0
        var downY = 0
        var dragging = false
        root.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Stops an unfinished snap so it doesn't keep moving the window under the new
                    // gesture; the start position is read afterwards.
                    snap?.cancel()
                    downRawX = ev.rawX
                    downRawY = ev.rawY
                    downX = params.x
                    downY = params.y
                    dragging = false
                    // Press feedback; both up and cancel restore scale 1.
                    root.animate().scaleX(0.92f).scaleY(0.92f).setDuration(90).start()
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    val dx = ev.rawX - downRawX
                    val dy = ev.rawY - downRawY
                    // Drag intent is latched once per gesture: after passing the touch slop the
                    // bubble follows the finger until the gesture ends.
                    if (!dragging && (abs(dx) > slop || abs(dy) > slop)) dragging = true
                    if (dragging) {
                        // At density 3.0 on a 1080 px screen with a 228 px window and edge −12, x
                        // stays within −12..864, the two resting positions.
                        params.x = (downX + dx).roundToInt().coerceIn(edge, screenWidth - windowSize - edge)
                        // Flooring at 0 keeps the range non-empty when the window is taller than
                        // the screen, since coerceIn throws when min exceeds max.
                        params.y = (downY + dy).roundToInt().coerceIn(0, (screenHeight - windowSize).coerceAtLeast(0))
                        update()
                    }
                    true
                }

                MotionEvent.ACTION_UP -> {
                    root.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
                    // A press that never crossed the slop is a tap: it opens the app, which also
                    // closes the bubble.
                    if (dragging) settle() else openApp()
                    true
                }

                MotionEvent.ACTION_CANCEL -> {
                    root.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
                    // Cancel never opens the app, but an unfinished drag still snaps to an edge.
                    if (dragging) settle()
                    true
                }

                else -> false
            }
        }
    }

    private fun settle() {
        // The side is chosen by window centre. With width 1080 and window 228, x=400 gives centre
        // 514 < 540 and snaps left, while x=430 gives 544 and snaps right.
        val center = params.x + windowSize / 2
        val leftSide = center < screenWidth / 2
        val target = if (leftSide) edge else screenWidth - windowSize - edge
        // The target side and current y are saved before animating, so restingX and restingY later
        // reproduce this spot.
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("side", if (leftSide) "left" else "right")
            .putInt("y", params.y)
            .apply()
        val animator = ValueAnimator.ofInt(params.x, target)
        animator.duration = 220
        animator.interpolator = DecelerateInterpolator()
        animator.addUpdateListener {
            // Each frame writes x into the shared params and pushes the change to the window.
            params.x = it.animatedValue as Int
            update()
        }
        animator.start()
        snap = animator
    }

    /**
     * Re-seat the bubble after a configuration change by updating the existing window. Screen
     * size is recomputed, then the edge and vertical position are re-applied from prefs via the
     * shared [restingX] and [restingY]. Safe to call repeatedly.
     */
    fun reclamp() {
        if (gone) return
        snap?.cancel()
        snap = null
        // The touch listener reads these fields too, so later drags and snaps use the new bounds.
        val (sw, sh) = screenSize(context, windowManager)
        screenWidth = sw
        screenHeight = sh
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        params.x = restingX(prefs, sw, windowSize, edge)
        params.y = restingY(prefs, sh, windowSize)
        update()
    }

    /**
     * Run [callback] after this window's next frame, or soon when the view is already attached
     * and laid out. The listener is removed after its first pass, so the callback fires once.
     */
    fun whenDrawn(callback: () -> Unit) {
        if (gone) return
        // When the view is already attached and laid out, the callback is posted directly instead
        // of waiting for another pre-draw pass.
        if (root.isAttachedToWindow && root.isLaidOut) {
            root.post { callback() }
            return
        }
        root.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    root.viewTreeObserver.removeOnPreDrawListener(this)
                    // Posting runs the callback outside the draw pass; returning true lets this
                    // frame draw.
                    root.post { callback() }
                    return true
                }
            },
        )
    }

    private fun update() {
        // Skipped once the root is removed, so a late animator frame after detach does nothing;
        // window-manager errors are dropped.
        if (root.isAttachedToWindow) {
            try {
                windowManager.updateViewLayout(root, params)
            } catch (_: Exception) {
            }
        }
    }

    private fun openApp() {
        // Null when the package has no launch intent; the tap then only closes the bubble.
        val intent =
            context.packageManager
                .getLaunchIntentForPackage(context.packageName)
                ?.apply {
                    // NEW_TASK lets a non-activity context start the activity; REORDER_TO_FRONT
                    // brings an existing instance forward instead of stacking a new one.
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                    )
                }
        if (intent != null) {
            try {
                context.startActivity(intent)
            } catch (_: Exception) {
                // ActivityNotFound/SecurityException: just close the bubble.
            }
        }
        // The bubble closes after every tap, whether or not the launch worked.
        detach()
    }

    /**
     * The removal step runs on every call, but onGone fires only on the first.
     */
    fun detach() {
        snap?.cancel()
        snap = null
        if (root.isAttachedToWindow) {
            try {
                windowManager.removeView(root)
            } catch (_: Exception) {
            }
        }
        if (gone) return
        gone = true
        onGone()
    }

    private object OvalOutline : ViewOutlineProvider() {
        override fun getOutline(
            view: View,
            outline: Outline,
        ) {
            // An oval filling the view's bounds clips the icon and shapes the disc's shadow.
            outline.setOval(0, 0, view.width, view.height)
        }
    }

    companion object {
        private const val PREFS = "welraro_floating_bubble"
        private const val CIRCLE_DP = 60f
        private const val EDGE_DP = 4f
        private const val SHADOW_DP = 8f
        private const val RING_DP = 3f
        private const val BRAND = 0xFF088A70.toInt()

        /** Where the bubble rests horizontally: the persisted edge for the current width. */
        private fun restingX(prefs: SharedPreferences, sw: Int, win: Int, edge: Int): Int =
            if (prefs.getString("side", "right") == "left") edge else sw - win - edge

        /** The persisted vertical position, or a thumb-friendly default, clamped for the geometry. */
        private fun restingY(prefs: SharedPreferences, sh: Int, win: Int): Int =
            prefs.getInt("y", (sh * 0.35f).roundToInt()).coerceIn(0, (sh - win).coerceAtLeast(0))

        /**
         * Add the bubble window through [context]'s window manager. Returns the view, or null if
         * the view could not be added (e.g. overlay permission revoked). [onGone] fires exactly
         * once when the bubble is gone.
         */
        fun attach(
            context: Context,
            onGone: () -> Unit,
        ): BubbleView? {
            // Returns null without attaching when no WindowManager is available, just as a failed
            // addView does.
            val windowManager =
                context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return null
            val circle = dp(context, CIRCLE_DP)
            val shadow = dp(context, SHADOW_DP)
            val ring = dp(context, RING_DP)
            // At density 3.0: 180 px circle + 2 × 24 px shadow = 228 px square.
            val windowSize = circle + shadow * 2

            val icon =
                ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setImageDrawable(context.packageManager.getApplicationIcon(context.packageName))
                    outlineProvider = OvalOutline
                    clipToOutline = true
                }
            val disc =
                FrameLayout(context).apply {
                    background =
                        GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor(Color.WHITE)
                            setStroke(dp(context, 1f), BRAND)
                        }
                    outlineProvider = OvalOutline
                    elevation = dp(context, 6f).toFloat()
                    // Padding inside the white disc leaves a 3dp ring around the icon.
                    setPadding(ring, ring, ring, ring)
                    addView(icon, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                }
            val root =
                FrameLayout(context).apply {
                    // Turning clipping off lets the disc's elevation shadow draw into the root's
                    // padding.
                    clipToPadding = false
                    clipChildren = false
                    setPadding(shadow, shadow, shadow, shadow)
                    addView(disc, FrameLayout.LayoutParams(circle, circle))
                    contentDescription = context.packageManager.getApplicationLabel(context.applicationInfo)
                    isClickable = true
                }

            // The area a drag moves over: the current bounds seen by this window manager.
            val (sw, sh) = screenSize(context, windowManager)
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Shadow (8dp) bleeds past the circle inside the constant-size square window, so the
            // resting edge gap is 4dp (EDGE_DP): nudge left by (SHADOW_DP - EDGE_DP) so the
            // circle — not its bitmap edge — sits 4dp from the screen edge.
            val edge =
                dp(context, EDGE_DP) - shadow
            @Suppress("DEPRECATION")
            val type =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Overlay windows need this type from API 26; earlier releases use the
                    // deprecated phone type.
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    WindowManager.LayoutParams.TYPE_PHONE
                }
            val lp =
                WindowManager.LayoutParams(
                    windowSize,
                    windowSize,
                    type,
                    // Never takes focus; positioned in full-screen coordinates.
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT,
                ).apply {
                    // Top-left gravity makes x and y absolute offsets, in the same coordinates
                    // that screenSize measures.
                    gravity = Gravity.TOP or Gravity.LEFT
                    x = restingX(prefs, sw, windowSize, edge)
                    y = restingY(prefs, sh, windowSize)
                }

            return try {
                windowManager.addView(root, lp)
                // The BubbleView is built only after addView succeeds, so a failed add leaves no
                // view and never calls onGone.
                val view = BubbleView(context, windowManager, root, lp, onGone)
                // listen gets the same size used for placement, so the first drag clamps to the
                // same bounds.
                view.listen(sw, sh)
                view
            } catch (_: Exception) {
                null
            }
        }

        /** The window manager's current bounds on API 30+; raw display metrics before that. */
        private fun screenSize(
            context: Context,
            windowManager: WindowManager,
        ): Pair<Int, Int> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // These bounds cover the whole window area, including system bars.
                val bounds = windowManager.currentWindowMetrics.bounds
                bounds.width() to bounds.height()
            } else {
                val metrics = context.resources.displayMetrics
                metrics.widthPixels to metrics.heightPixels
            }

        private fun dp(
            context: Context,
            value: Float,
        ): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics).roundToInt()
    }
}
