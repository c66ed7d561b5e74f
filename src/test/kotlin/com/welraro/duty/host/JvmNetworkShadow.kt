// Host part: lets android.net.Network resolve and connect through the JVM, as a phone's network would.
package com.welraro.duty.host

import android.net.Network
import java.net.InetAddress
import java.net.URL
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class JvmNetworkShadow : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()
}
