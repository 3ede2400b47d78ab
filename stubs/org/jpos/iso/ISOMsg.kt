// Stand-in for jPOS's org.jpos.iso.ISOMsg (jPOS itself is not used here): a message of string
// fields that its packager packs and unpacks.
package org.jpos.iso

class ISOMsg {
    var packager: ISOBasePackager? = null
    var mti: String? = null
    var header: ByteArray? = null

    /** Data fields by number (2 and up). */
    val fields = sortedMapOf<Int, String>()

    /** A null value unsets the field. */
    fun set(fieldNumber: Int, value: String?) {
        if (value == null) fields.remove(fieldNumber) else fields[fieldNumber] = value
    }

    fun getValue(fieldNumber: Int): Any? = fields[fieldNumber]

    fun getString(fieldNumber: Int): String? = fields[fieldNumber]

    fun pack(): ByteArray = packager!!.pack(this)

    fun unpack(bytes: ByteArray) = packager!!.unpack(this, bytes)
}
