// Stand-in for jPOS's org.jpos.iso.ISOException (jPOS itself is not used here): the error of packing
// and unpacking.
package org.jpos.iso

class ISOException(message: String?, cause: Throwable? = null) : Exception(message, cause)
