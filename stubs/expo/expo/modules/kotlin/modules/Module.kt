// Stand-in for Expo's runtime: the base class of a native module (only the members this library calls).
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    val appContext = AppContext()

    abstract fun definition(): ModuleDefinitionData

    /** Hands the event to [AppContext.eventListener], if the host set one. */
    fun sendEvent(name: String, body: Map<String, Any?>?) {
        appContext.eventListener?.invoke(name, body)
    }
}
