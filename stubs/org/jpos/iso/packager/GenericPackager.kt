// Stand-in for jPOS's org.jpos.iso.packager.GenericPackager (jPOS itself is not used here): reads a
// packager definition in jPOS's XML format and maps the field classes that it names to j8583 types.
package org.jpos.iso.packager

import com.solab.iso8583.IsoType
import org.jpos.iso.ISOBasePackager
import org.jpos.iso.ISOException
import org.w3c.dom.Element
import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory

class GenericPackager(input: InputStream) : ISOBasePackager() {

    init {
        val factory = DocumentBuilderFactory.newInstance()
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        val root = factory.newDocumentBuilder().parse(input).documentElement
        headerLength = root.getAttribute("headerLength").ifEmpty { "0" }.toInt()
        val rows = root.getElementsByTagName("isofield")
        for (i in 0 until rows.length) {
            val row = rows.item(i) as Element
            val fieldNumber = row.getAttribute("id").toInt()
            // Fields 0 and 1, the MTI and the bitmap, are j8583's own.
            if (fieldNumber > 1) {
                val type = TYPES[row.getAttribute("class")] ?: throw ISOException("unknown field class ${row.getAttribute("class")}")
                fields[fieldNumber] = type to row.getAttribute("length").toInt()
            }
        }
    }

    companion object {
        private val TYPES = mapOf("org.jpos.iso.IFA_NUMERIC" to IsoType.NUMERIC, "org.jpos.iso.IF_CHAR" to IsoType.ALPHA)
    }
}
