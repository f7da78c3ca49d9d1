/*
 * Stand-in for Expo's CodedException: an error that reaches JavaScript with its message.
 */
package expo.modules.kotlin.exception

open class CodedException(message: String) : Exception(message)
