/*
 * Exception type for this module, passing its message to Expo's CodedException.
 */
package expo.modules.vaucrypto

import expo.modules.kotlin.exception.CodedException

class VauCryptoException(message: String) : CodedException(message)
