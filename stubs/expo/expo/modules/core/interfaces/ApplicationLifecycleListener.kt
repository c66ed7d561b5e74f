// Stand-in for Expo's runtime: a listener told when the application is created (only the members this library calls).
package expo.modules.core.interfaces

import android.app.Application

interface ApplicationLifecycleListener {
    fun onCreate(application: Application)
}
