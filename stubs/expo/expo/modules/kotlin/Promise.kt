// Stand-in for Expo's runtime: the promise an async function settles (only the members this library calls).
package expo.modules.kotlin

/** Settled once by an async function; a host implements it to observe the outcome. */
interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}
