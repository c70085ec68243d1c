/*
 * Declares a dump contract that writes tagged output to a PrintWriter, plus a shared instance
 * readable from outside.
 */
package app.dump

import java.io.PrintWriter

interface Dumper {
    fun dump(tag: String, pw: PrintWriter, args: Array<String>?): Boolean

    companion object {

        var instance: Dumper? = null
            private set
    }
}
