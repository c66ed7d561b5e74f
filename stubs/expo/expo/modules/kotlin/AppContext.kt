// Stand-in for Expo's runtime: the context a module reads and sends events through (only the members this library calls).
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

/** Set by the host: the React context, the Activity in front, and where sent events go. */
class AppContext {
    @Volatile var reactContext: Context? = null
    @Volatile var currentActivity: Activity? = null

    /** Receives every [expo.modules.kotlin.modules.Module.sendEvent], on the sender's thread. */
    @Volatile var eventListener: ((name: String, body: Map<String, Any?>?) -> Unit)? = null
}
