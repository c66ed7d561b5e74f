// Stand-in for Expo's runtime: the exception type carrying an error code (only the members this library calls).
package expo.modules.kotlin.exception

open class CodedException(
    code: String,
    message: String?,
    cause: Throwable?,
) : Exception(message, cause)
