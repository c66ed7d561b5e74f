/*
 * Lists the reasons tracking can be degraded, each with a fixed wire string. It also supplies
 * lookup from that string and merges several problem sets into one bounded list.
 */
package com.welraro.duty

/** Every reason tracking is degraded; [wire] is the serialized name. */
enum class Problem(val wire: String) {
    LOCATION_OFF("location_off"),

    NO_FIX("no_fix"),

    ACCURACY_OFF("accuracy_off"),

    POWER_SAVE("power_save"),

    NO_NETWORK("no_network"),

    DATA_SAVER("data_saver"),

    BATTERY_OPTIMIZED("battery_optimized"),

    BG_RESTRICTED("bg_restricted"),

    NO_BACKGROUND_LOCATION("no_background_location"),

    NO_PRECISE("no_precise"),

    NOTIFICATIONS_OFF("notifications_off"),

    OVERLAY_OFF("overlay_off"),

    MOCK("mock"),

    LOW_BATTERY("low_battery"),

    GMS_MISSING("gms_missing"),

    SERVER_AUTH("server_auth"),

    CRASH_LOOP("crash_loop"),

    QUEUE_RESET("queue_reset"),

    STORAGE_FULL("storage_full"),

    DEMOTED("demoted");

    /**
     * Declaration order is the priority for merge. With all 20 entries present, sorting by ordinal
     * and taking 16 drops CRASH_LOOP, QUEUE_RESET, STORAGE_FULL and DEMOTED, so reordering entries
     * changes which problems survive the cap.
     */
    companion object {
        /** Problems that are determined by probing device state. */
        val PROBED: Set<Problem> = setOf(
            ACCURACY_OFF, DATA_SAVER, BATTERY_OPTIMIZED, NO_BACKGROUND_LOCATION,
            NO_PRECISE, NOTIFICATIONS_OFF, OVERLAY_OFF,
        )

        /**
         * Returns null for a null or unrecognized string.
         */
        fun fromWire(s: String?): Problem? = entries.find { it.wire == s }

        /** Maximum number of problems returned by [merge]. */
        const val MAX_SENT: Int = 16

        /**
         * Union of [sets], sorted by [ordinal] so the order is stable, capped at [MAX_SENT].
         */
        fun merge(vararg sets: Set<Problem>): List<Problem> =
            sets.flatMap { it }.toSortedSet(compareBy { it.ordinal }).take(MAX_SENT)
    }
}
