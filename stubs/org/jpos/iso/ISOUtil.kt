// Stand-in for jPOS's org.jpos.iso.ISOUtil (jPOS itself is not used here): the byte helpers that
// this project calls.
package org.jpos.iso

object ISOUtil {
    fun byte2hex(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it) }

    fun concat(first: ByteArray, second: ByteArray): ByteArray = first + second

    /** The shortest big-endian bytes of value: 46 gives 2E, 300 gives 01 2C. */
    fun int2byte(value: Int): ByteArray {
        val bytes = ArrayList<Byte>()
        var rest = value
        do {
            bytes.add(0, rest.toByte())
            rest = rest ushr 8
        } while (rest != 0)
        return bytes.toByteArray()
    }
}
