// Host part: Android's own ResultReceiver.send. Robolectric's shadow calls onReceiveResult on the
// object it is given, so a parcelled copy (what CourierDutyModule hands the service) would swallow
// every reply instead of forwarding it to the original, as Android does.
package com.welraro.duty.host

import android.os.Bundle
import android.os.ResultReceiver
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(ResultReceiver::class)
class RealResultReceiverShadow {
    @field:RealObject private lateinit var real: ResultReceiver

    @Implementation
    fun send(code: Int, data: Bundle?) = reflector(Send::class.java, real).send(code, data)

    @ForType(ResultReceiver::class)
    interface Send {
        @Direct fun send(code: Int, data: Bundle?)
    }
}
