package com.welraro.duty

/**
 * A typed, successful sync reply, parsed once from the server's JSON. [cfg] is null when the reply
 * carried no cfg object.
 */
data class SyncReply(
    val duty: String?,
    val available: Boolean?,
    val carrying: Boolean,
    val orderNumber: Long?,
    val applied: Boolean,
    val fixId: Long?,
    val serverMs: Long?,
    val cfg: ServerCfg?,
)
