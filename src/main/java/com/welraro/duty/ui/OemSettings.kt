/*
 * Picks the ordered battery and autostart steps for the handset's brand or manufacturer, then
 * opens each step's settings page by trying intents in turn. steps and stepsFor choose StepId
 * values, and chain and overlayChain turn a step into a list of Target values. toIntent builds one
 * Intent from a Target, filling in the app's package and label, and open starts the first one the
 * system accepts. phoneSteps reports, for each step, whether any maker page resolves to a
 * startable activity, without starting it. Every Target and the ownPageChains map are fixed object
 * state, built once on first use.
 */
package com.welraro.duty.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.welraro.duty.DutyLog
import java.util.Locale

/**
 * OEM phone-companion catalogue: a per-manufacturer list of steps, each step an
 * ordered chain of intents. The best one is opened first; on
 * [ActivityNotFoundException] or [SecurityException] the next one is tried,
 * ending with the stock `APPLICATION_DETAILS_SETTINGS` and `SETTINGS` pages.
 */
object OemSettings {

    /**
     * wire is the string form used in phoneSteps output and in log lines; fromWire maps it back.
     */
    enum class StepId(val wire: String) {
        SAMSUNG_NEVER_SLEEPING("samsung_never_sleeping"),
        XIAOMI_AUTOSTART("xiaomi_autostart"),
        XIAOMI_BATTERY_SAVER("xiaomi_battery_saver"),
        XIAOMI_OTHER_PERMISSIONS("xiaomi_other_permissions"),
        OPPO_AUTO_LAUNCH("oppo_auto_launch"),
        OPPO_BATTERY("oppo_battery"),
        ONEPLUS_AUTO_LAUNCH("oneplus_auto_launch"),
        VIVO_BACKGROUND_POWER("vivo_background_power"),
        VIVO_AUTOSTART("vivo_autostart"),
        HUAWEI_APP_LAUNCH("huawei_app_launch"),
        HONOR_APP_LAUNCH("honor_app_launch"),
        TRANSSION_AUTOSTART("transsion_autostart"),
        TRANSSION_POWER_SAVING("transsion_power_saving"),
        RECENTS_LOCK("recents_lock"),
        OVERLAY_RESTRICTED_SETTINGS("overlay_restricted_settings");

        companion object {
            /**
             * Returns null for a null or unknown string instead of throwing.
             */
            fun fromWire(wire: String?): StepId? = entries.firstOrNull { it.wire == wire }
        }
    }

    /** One intent in a chain. `{pkg}` and `{label}` are the only placeholders. */
    data class Target(
        val pkg: String? = null,
        val cls: String? = null,
        val action: String? = null,
        val packageData: Boolean = false,
        val extras: Map<String, String> = emptyMap(),
        val intExtras: Map<String, Int> = emptyMap(),
    )

    /** Steps to offer for this maker, in order, followed by the recents lock. */
    fun steps(maker: String): List<StepId> {
        // Blank or empty input yields no steps at all, not even RECENTS_LOCK; this includes the ""
        // that stepsFor passes for a null brand.
        val m = maker.lowercase(Locale.ROOT).takeIf(String::isNotBlank) ?: return emptyList()
        // Each group is a list of substrings matched against the lowercased maker. Only the first
        // matching group is used, so group order decides the result when a maker string contains
        // keys from two groups.
        val order = listOf(
            listOf("samsung") to listOf(StepId.SAMSUNG_NEVER_SLEEPING),
            listOf("xiaomi", "redmi", "poco") to listOf(
                StepId.XIAOMI_AUTOSTART, StepId.XIAOMI_BATTERY_SAVER, StepId.XIAOMI_OTHER_PERMISSIONS,
            ),
            listOf("oneplus") to listOf(StepId.ONEPLUS_AUTO_LAUNCH),
            listOf("oppo", "realme") to listOf(StepId.OPPO_AUTO_LAUNCH, StepId.OPPO_BATTERY),
            listOf("vivo", "iqoo") to listOf(StepId.VIVO_BACKGROUND_POWER, StepId.VIVO_AUTOSTART),
            listOf("honor") to listOf(StepId.HONOR_APP_LAUNCH),
            listOf("huawei") to listOf(StepId.HUAWEI_APP_LAUNCH),
            listOf("infinix", "tecno", "itel") to listOf(
                StepId.TRANSSION_AUTOSTART, StepId.TRANSSION_POWER_SAVING,
            ),
        )
        // The inner return exits with an empty list when no group matches, so RECENTS_LOCK is
        // appended only for a matched maker. For example, "poco x" contains "poco" and gives the
        // three XIAOMI steps plus RECENTS_LOCK, four entries.
        return (order.firstOrNull { (keys, _) -> keys.any(m::contains) }
            ?.second ?: return emptyList()) + StepId.RECENTS_LOCK
    }

    /** Brand first, manufacturer only when the brand matches no maker. */
    internal fun stepsFor(manufacturer: String?, brand: String?): List<StepId> =
        steps(brand ?: "").ifEmpty { steps(manufacturer ?: "") }

    /**
     * Steps absent from ownPageChains, such as RECENTS_LOCK, get an empty chain, so open starts
     * nothing and returns -1. OVERLAY_RESTRICTED_SETTINGS maps to an empty list, so its chain is
     * only the two stock pages of commonTail.
     */
    fun chain(step: StepId): List<Target> =
        ownPageChains[step]?.let { it + commonTail } ?: emptyList()

    /** The overlay fallback needs no maker-specific page. */
    internal fun overlayChain(): List<Target> = buildList {
        // Index 0 of the result is the overlay permission page; indices 1 and 2 are the app
        // details and general settings pages.
        add(overlayTarget)
        addAll(commonTail)
    }

    /** The single `{pkg}`/`{label}` substitution point. */
    fun toIntent(target: Target, appPackage: String, appLabel: String? = null): Intent =
        (target.action?.let { Intent(it) } ?: Intent()).apply {
            // A package and class together make the intent explicit, a package alone only limits
            // resolution to that package, and with neither the action alone decides.
            when {
                target.pkg != null && target.cls != null -> setClassName(target.pkg, target.cls)
                target.pkg != null -> setPackage(target.pkg)
            }
            // The data URI always names the calling app's package, never the target's pkg.
            if (target.packageData) data = Uri.parse("package:$appPackage")
            // Placeholders are replaced as plain text in every string extra; with appPackage "a.b"
            // and no label, "{label}" also becomes "a.b".
            target.extras.forEach { (key, value) ->
                putExtra(key, value.replace(PKG, appPackage).replace(LABEL, appLabel ?: appPackage))
            }
            // Integer extras are put as Int, not String, so a receiver reading them as int gets
            // the value.
            target.intExtras.forEach { (key, value) -> putExtra(key, value) }
        }

    /** Each step for this handset with whether one of its own pages can be started. */
    fun phoneSteps(ctx: Context): List<Map<String, Any>> {
        val pm = ctx.packageManager
        // Build.BRAND is tried before Build.MANUFACTURER through stepsFor. Each map holds the wire
        // id under "id" and the Boolean from opensOwnPage under "opens".
        return stepsFor(Build.MANUFACTURER, Build.BRAND).map { step ->
            mapOf("id" to step.wire, "opens" to opensOwnPage(ctx, pm, step))
        }
    }

    /** Walk the chain and start the first reachable target. Returns the index
     *  of the target that opened, or -1 when none would start. */
    fun openFirst(activity: Activity, step: StepId): Int =
        open(activity, chain(step)).also { DutyLog.i("phone_step", "${step.wire} $it") }

    fun openOverlaySettings(activity: Activity): Int =
        open(activity, overlayChain()).also { DutyLog.i("overlay_settings", "$it") }

    /**
     * The label is loaded once per call and reused for every target in the chain.
     */
    private fun open(activity: Activity, chain: List<Target>): Int {
        val label = appLabel(activity)
        // Targets are tried strictly in list order. Only ActivityNotFoundException and
        // SecurityException move on to the next one; any other exception leaves this method.
        chain.forEachIndexed { i, target ->
            try {
                activity.startActivity(toIntent(target, activity.packageName, label))
                // The index counts across the whole chain, common tail included. For a two-target
                // own chain plus the tail, 2 means the app details page opened and 3 the general
                // settings page.
                return i
            } catch (e: ActivityNotFoundException) {
                // next rung
            } catch (e: SecurityException) {
                // an exported-but-protected maker page must not defeat the fallback
            }
        }
        // Reached for an empty chain, or when every target threw one of the two caught exceptions.
        return -1
    }

    /**
     * Checks only the maker pages from ownPageChains, never the common tail, so a step can report
     * false even though open would still reach a stock page.
     */
    private fun opensOwnPage(ctx: Context, pm: PackageManager, step: StepId): Boolean {
        val targets = ownPageChains[step] ?: return false
        // An empty own-page list counts as opening, which is how OVERLAY_RESTRICTED_SETTINGS
        // reports true; a step with no entry already returned false just above.
        if (targets.isEmpty()) return true
        val label = appLabel(ctx)
        return targets.any { startable(ctx, pm, toIntent(it, ctx.packageName, label)) }
    }

    /** Resolves to an exported activity whose permission, if any, this app holds. */
    private fun startable(ctx: Context, pm: PackageManager, intent: Intent): Boolean {
        // Resolves with flags 0; a null result means no activity matches the intent.
        val activity = intent.resolveActivityInfo(pm, 0) ?: return false
        if (!activity.exported) return false
        // An exported activity with no permission needs nothing further from this app.
        val permission = activity.permission ?: return true
        return ctx.checkSelfPermission(permission) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Supplies the text for {label} placeholders in extras.
     */
    private fun appLabel(ctx: Context): String =
        ctx.applicationInfo.loadLabel(ctx.packageManager).toString()

    // Stock Android settings pages.
    private val requestIgnoreBatteryOptimizations = Target(
        action = "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", packageData = true,
    )
    private val ignoreBatteryOptimizationSettings = Target(
        action = "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS",
    )
    private val appDetailsSettings = Target(
        action = "android.settings.APPLICATION_DETAILS_SETTINGS", packageData = true,
    )
    private val generalSettings = Target(action = "android.settings.SETTINGS")
    /**
     * Every step chain and the overlay chain end with these two, app details first, so this app's
     * own page is tried before the general settings screen.
     */
    private val commonTail = listOf(appDetailsSettings, generalSettings)
    private val overlayTarget = Target(
        action = "android.settings.action.MANAGE_OVERLAY_PERMISSION", packageData = true,
    )

    private const val SAMSUNG_CARE = "com.samsung.android.lool"
    /**
     * activity_type is sent as an Int extra through intExtras.
     */
    private val samsungCheckableList = Target(
        pkg = SAMSUNG_CARE,
        action = "com.samsung.android.sm.ACTION_OPEN_CHECKABLE_LISTACTIVITY",
        intExtras = mapOf("activity_type" to 2),
    )
    /**
     * action() makes an implicit intent, limited to a package only when one is given; component()
     * makes an explicit one.
     */
    private val samsungBatteryAction = action("com.samsung.android.sm.ACTION_BATTERY")
    private val samsungBatteryComponent = component(
        SAMSUNG_CARE, "com.samsung.android.sm.battery.ui.BatteryActivity",
    )
    private val samsungBatteryLegacy = component(
        SAMSUNG_CARE, "com.samsung.android.sm.ui.battery.BatteryActivity",
    )
    private val samsungUsageList = component(
        SAMSUNG_CARE, "com.samsung.android.sm.battery.ui.usage.CheckableAppListActivity",
    )

    private const val MIUI_SECURITY = "com.miui.securitycenter"
    private const val MIUI_POWER = "com.miui.powerkeeper"
    private const val MIUI_PERM_EDITOR = "miui.intent.action.APP_PERM_EDITOR"
    private val miuiAutostartComponent = component(
        MIUI_SECURITY, "com.miui.permcenter.autostart.AutoStartManagementActivity",
    )
    private val miuiAutostartAction = action("miui.intent.action.OP_AUTO_START")
    /**
     * Uses the PKG and LABEL placeholders, so toIntent fills them with this app's package and
     * label.
     */
    private val miuiHiddenAppsComponent = component(
        MIUI_POWER, "com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
        extras = mapOf("package_name" to PKG, "package_label" to LABEL),
    )
    private val miuiPowerHideAction = action("miui.intent.action.POWER_HIDE_MODE_APP_LIST")
    /**
     * The positional arguments are pkg then cls, so this target is explicit and also carries the
     * action.
     */
    private val miuiPermissionsEditor = Target(
        MIUI_SECURITY, "com.miui.permcenter.permissions.PermissionsEditorActivity",
        action = MIUI_PERM_EDITOR, extras = mapOf("extra_pkgname" to PKG),
    )
    private val miuiAppPermissionsEditor = Target(
        MIUI_SECURITY, "com.miui.permcenter.permissions.AppPermissionsEditorActivity",
        action = MIUI_PERM_EDITOR, extras = mapOf("extra_pkgname" to PKG),
    )
    /**
     * Carries the same action and extra as the two targets above but is limited only by package,
     * so any activity in that package that handles the action can match.
     */
    private val miuiPermissionsAction = action(MIUI_PERM_EDITOR, MIUI_SECURITY, mapOf("extra_pkgname" to PKG))

    private val oppoStartupPermission = component(
        "com.coloros.safecenter",
        "com.coloros.safecenter.permission.startup.StartupAppListActivity",
    )
    private val oppoStartupApp = component(
        "com.coloros.safecenter",
        "com.coloros.safecenter.startupapp.StartupAppListActivity",
    )
    private val oppoSafeStartupList = component(
        "com.oppo.safe",
        "com.oppo.safe.permission.startup.StartupAppListActivity",
    )
    private val oppoPowerUsageModel = component(
        "com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity",
    )
    private val oppoPowerConsumption = component(
        "com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity",
    )

    private val oneplusChainLaunch = component(
        "com.oneplus.security",
        "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
    )
    private val oneplusBackgroundOptimize = action("com.android.settings.action.BACKGROUND_OPTIMIZE")

    private val vivoExcessivePower = component(
        "com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity",
    )
    private val vivoBgStartUpManager = component(
        "com.vivo.permissionmanager",
        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
    )
    private val iqooBgStartUp = component(
        "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
    )
    private val iqooWhiteList = component(
        "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
    )

    private const val HUAWEI_MANAGER = "com.huawei.systemmanager"
    private val huaweiStartupNormalList = component(
        HUAWEI_MANAGER,
        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
    )
    private val huaweiStartupAppControl = component(
        HUAWEI_MANAGER,
        "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
    )
    private val huaweiBootAppAction = action("huawei.intent.action.HSM_BOOTAPP_MANAGER")
    private val huaweiProtectComponent = component(
        HUAWEI_MANAGER, "com.huawei.systemmanager.optimize.process.ProtectActivity",
    )
    private val huaweiProtectAction = action("huawei.intent.action.HSM_PROTECTED_APPS")

    /**
     * Listed first for HONOR_APP_LAUNCH, which then falls back to the two HUAWEI_MANAGER startup
     * pages.
     */
    private val honorStartupNormalList = component(
        "com.hihonor.systemmanager",
        "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
    )

    private val transsionAutoStart = component(
        "com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity",
    )

    /**
     * These are compile-time constants, so Target vals declared above can use them. ownPageChains
     * below must stay after every Target val it lists: object properties are set top to bottom,
     * and an earlier position would read them before they are set.
     */
    const val PKG = "{pkg}"
    const val LABEL = "{label}"

    /** Maker-specific pages per step, tried in order before [commonTail]. */
    private val ownPageChains: Map<StepId, List<Target>> = mapOf(
        StepId.SAMSUNG_NEVER_SLEEPING to listOf(
            samsungCheckableList,
            samsungBatteryAction, samsungBatteryComponent,
            samsungBatteryLegacy, samsungUsageList,
        ),
        StepId.XIAOMI_AUTOSTART to listOf(miuiAutostartComponent, miuiAutostartAction),
        StepId.XIAOMI_BATTERY_SAVER to listOf(miuiHiddenAppsComponent, miuiPowerHideAction),
        StepId.XIAOMI_OTHER_PERMISSIONS to listOf(miuiPermissionsEditor, miuiAppPermissionsEditor, miuiPermissionsAction),
        StepId.OPPO_AUTO_LAUNCH to listOf(oppoStartupPermission, oppoStartupApp, oppoSafeStartupList),
        StepId.OPPO_BATTERY to listOf(oppoPowerUsageModel, oppoPowerConsumption, requestIgnoreBatteryOptimizations),
        StepId.ONEPLUS_AUTO_LAUNCH to listOf(oneplusChainLaunch, oneplusBackgroundOptimize, requestIgnoreBatteryOptimizations),
        StepId.VIVO_BACKGROUND_POWER to listOf(vivoExcessivePower, ignoreBatteryOptimizationSettings),
        StepId.VIVO_AUTOSTART to listOf(vivoBgStartUpManager, iqooBgStartUp, iqooWhiteList),
        StepId.HUAWEI_APP_LAUNCH to listOf(huaweiStartupNormalList, huaweiStartupAppControl, huaweiBootAppAction, huaweiProtectComponent, huaweiProtectAction),
        StepId.HONOR_APP_LAUNCH to listOf(honorStartupNormalList, huaweiStartupNormalList, huaweiStartupAppControl),
        StepId.TRANSSION_AUTOSTART to listOf(transsionAutoStart),
        StepId.TRANSSION_POWER_SAVING to listOf(ignoreBatteryOptimizationSettings),
        StepId.OVERLAY_RESTRICTED_SETTINGS to emptyList(),
    )

    /**
     * pkg defaults to null, so the intent stays implicit unless a package is named.
     */
    private fun action(
        action: String,
        pkg: String? = null,
        extras: Map<String, String> = emptyMap(),
    ) = Target(pkg = pkg, action = action, extras = extras)

    /**
     * Both pkg and cls are required, so toIntent always turns the result into an explicit intent.
     */
    private fun component(pkg: String, cls: String, extras: Map<String, String> = emptyMap()) =
        Target(pkg = pkg, cls = cls, extras = extras)

}
