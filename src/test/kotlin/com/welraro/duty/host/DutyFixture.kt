// Host part shared by the service and module tests: a sync server with one registered duty, a
// phone ready for it, and the start as CourierDutyModule makes it.
package com.welraro.duty.host

import android.os.Bundle
import com.welraro.duty.DutyService
import com.welraro.duty.Origin
import com.welraro.duty.ServiceStarter
import com.welraro.duty.SessionConfig
import com.welraro.duty.stub.SyncServer
import org.json.JSONObject
import org.junit.After
import org.junit.Before

abstract class DutyFixture {
    protected val server = SyncServer(APIKEY)
    protected val app get() = DutyHost.app

    @Before
    fun readyForDuty() {
        server.trust()
        server.register(KEY)
        DutyHost.ready()
    }

    @After
    fun endDuty() {
        DutyHost.shutdown()
        server.close()
    }

    protected fun session(seq: Long = 1) = SessionConfig(server.url, APIKEY, KEY, "duty-1", seq)

    /** Starts the duty the way CourierDutyModule.start does; the live service. */
    protected fun start(replies: DutyHost.Replies = DutyHost.Replies()): DutyService {
        ServiceStarter.start(app, Origin.APP, Bundle().apply {
            putString(ServiceStarter.EXTRA_SESSION, session().toJson().toString())
            putParcelable(ServiceStarter.EXTRA_REPLY, replies)
        })
        return DutyHost.runStarted()!!
    }

    /** Waits for the reply to the first sync. */
    protected fun firstSync(): JSONObject = DutyHost.await { DutyHost.status()?.takeIf { it.optBoolean("lastSyncOk") } }

    companion object {
        const val APIKEY = "anon-key"
        const val KEY = "duty-key-1"
    }
}
