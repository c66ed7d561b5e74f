// Stand-in for Expo's runtime: a package contributing lifecycle listeners (only the members this library calls).
package expo.modules.core.interfaces

import android.content.Context

interface Package {
    fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener>
}
