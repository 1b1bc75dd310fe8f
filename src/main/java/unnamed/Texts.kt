/*
 * Java-callable static wrappers over Kotlin standard functions: trimming, blank checks counting
 * null as blank, a string preference read defaulting to null, port formatting, the UTF-8 charset
 * and writing bytes to a file.
 */
package unnamed

import android.content.SharedPreferences
import java.io.File
import java.nio.charset.Charset

object TemplateFormatter {
    @JvmStatic fun trimIndent(text: String): String = text.trimIndent()
}

object StringUtils {
    @JvmStatic fun trim(text: CharSequence): CharSequence = text.trim()
}

object StringChecks {
    @JvmStatic fun isBlank(text: CharSequence?): Boolean = text.isNullOrBlank()
}

object ColorUtils {
    @JvmStatic fun readString(prefs: SharedPreferences, key: String): String? = prefs.getString(key, null)
}

object AddressFormatter {
    /**
     * The prefix goes first: format(8080, "h:") gives "h:8080".
     */
    @JvmStatic fun format(port: Int, prefix: String): String = prefix + port
}

object Encodings {
    @JvmField val DEFAULT: Charset = Charsets.UTF_8
}

object FileBytes {
    @JvmStatic fun writeBytes(file: File, bytes: ByteArray) = file.writeBytes(bytes)
}
