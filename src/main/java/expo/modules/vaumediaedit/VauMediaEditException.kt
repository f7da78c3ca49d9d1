package expo.modules.vaumediaedit

import expo.modules.kotlin.exception.CodedException

/** Thrown from MediaEditor operations. */
class VauMediaEditException(message: String) : CodedException(message)
