/*
 * Reaches the service's protected dump through reflection, so a test can read as one string the
 * text it writes for the given arguments.
 */
package com.oplus.aiunit

import com.oplus.rensalia.core.RensaLiaService
import java.io.FileDescriptor
import java.io.PrintWriter
import java.io.StringWriter

/** What `dumpsys activity service RensaLiaService <args>` prints: the service's protected dump. */
fun RensaLiaService.dumpText(vararg args: String): String {
    val out = StringWriter()
    val method = RensaLiaService::class.java.getDeclaredMethod(
        "dump", FileDescriptor::class.java, PrintWriter::class.java, Array<String>::class.java
    )
    method.isAccessible = true
    // use flushes and closes the writer before its text is read; the FileDescriptor passed is a
    // new unopened one, needed only by the signature.
    PrintWriter(out).use { method.invoke(this, FileDescriptor(), it, arrayOf(*args)) }
    return out.toString()
}
