package unnamed

import java.io.File

object AppCore {
    @JvmField val UNIT: Any = Unit

    /**
     * Writes the text [first], [value], [second] into the file [name] under the folder [file],
     * making the folder if needed; gives the file written.
     */
    @JvmStatic
    fun runFileTask(file: File, name: String?, first: String, second: String, value: Int): File {
        val target = File(file, requireNotNull(name) { "no file name" })
        target.parentFile?.mkdirs()
        target.writeText("$first$value$second")
        return target
    }
}
