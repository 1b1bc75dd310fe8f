package unnamed

import android.content.Context
import android.util.Base64
import com.renvaro.app.security.Native

/** Null checks as Kotlin's own, plus the values the app reads once at start. */
object Checks {
    /** Title of the app's notifications: the hidden app name, else the app's label. */
    @JvmField var appTitle: String = ""
    /** Session name of the VPN interface. */
    @JvmField var sessionName: String = ""
    /** Address the config update reads; blank when libtcsec does not give one. */
    @JvmField var configSource: String = ""
    /** Base address of the user check and of the notices; blank when libtcsec does not give one. */
    @JvmField var apiBase: String = ""

    @JvmStatic
    fun initializeApp(context: Context) {
        Strings.context = context.applicationContext
        val label = context.applicationInfo.loadLabel(context.packageManager).toString()
        appTitle = Native.instance.safeAppName().ifBlank { label }
        sessionName = appTitle
        configSource = Native.instance.safeGitUrl()
        apiBase = Native.instance.safeApiPath()
    }

    /** The cached config is Base64 text; gives the decoded JSON text, or null when it does not decode. */
    @JvmStatic
    fun decodeConfig(encoded: String): String? =
        try {
            String(Base64.decode(encoded, Base64.DEFAULT), Charsets.UTF_8).takeIf { it.isNotBlank() }
        } catch (e: IllegalArgumentException) {
            null
        }

    @JvmStatic fun areEqual(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic fun checkNotNull(value: Any?) {
        if (value == null) throw NullPointerException()
    }

    @JvmStatic fun checkExpressionValue(value: Any?, expression: String) {
        if (value == null) throw NullPointerException("$expression must not be null")
    }

    @JvmStatic fun checkNotNullParameter(value: Any?, name: String) {
        if (value == null) throw NullPointerException("Parameter specified as non-null is null: $name")
    }

    @JvmStatic fun requireParam(value: Any?, name: String) = checkNotNullParameter(value, name)

    @JvmStatic fun requireValue(value: Any?, expression: String) = checkExpressionValue(value, expression)

    @JvmStatic fun throwUninitializedPropertyAccess(name: String) {
        throw UninitializedPropertyAccessException("lateinit property $name has not been initialized")
    }
}
