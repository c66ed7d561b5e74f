// Stand-in for Expo's runtime: what OnActivityResult hands a module (only the members this library calls).
package expo.modules.kotlin.events

import android.content.Intent

class OnActivityResultPayload(
    val requestCode: Int,
    val resultCode: Int,
    val data: Intent?,
)
