// Stand-in for jPOS's org.jpos.iso.ISOBasePackager (jPOS itself is not used here): hands the ISO 8583
// encoding to j8583. A packed message is the header (when set), the MTI, the ASCII bitmap and the fields.
package org.jpos.iso

import com.solab.iso8583.IsoMessage
import com.solab.iso8583.IsoType
import com.solab.iso8583.MessageFactory
import com.solab.iso8583.parse.FieldParseInfo

abstract class ISOBasePackager {
    /** Bytes of binary header in front of every message to unpack. */
    var headerLength = 0

    /** j8583 type and length of each data field, by field number. */
    protected val fields = sortedMapOf<Int, Pair<IsoType, Int>>()

    fun pack(msg: ISOMsg): ByteArray {
        val message = IsoMessage()
        message.type = msg.mti!!.toInt(16)
        message.binaryIsoHeader = msg.header
        for ((fieldNumber, value) in msg.fields) {
            val (type, length) = fields[fieldNumber] ?: throw ISOException("field $fieldNumber is not defined")
            message.setValue(fieldNumber, value, type, length)
        }
        return message.writeData()
    }

    fun unpack(msg: ISOMsg, bytes: ByteArray) {
        try {
            val factory = MessageFactory<IsoMessage>()
            factory.setParseMap(String(bytes, headerLength, 4, Charsets.US_ASCII).toInt(16),
                    fields.mapValues { (_, field) -> FieldParseInfo.getInstance(field.first, field.second, "US-ASCII", false) })
            val message = factory.parseMessage(bytes, headerLength, true)
            msg.header = message.binaryIsoHeader
            msg.mti = "%04x".format(message.type)
            for (fieldNumber in fields.keys.filter { message.hasField(it) }) {
                msg.set(fieldNumber, message.getField<Any>(fieldNumber).toString())
            }
        } catch (e: Exception) {
            throw e as? ISOException ?: ISOException(e.toString(), e)
        }
    }
}
