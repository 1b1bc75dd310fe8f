package unnamed

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app's log: entries kept for the logger dialog and the page, each told to [listener]. */
object AppLog {
    @JvmField var debugEnabled = false
    @JvmField val lock = Any()
    @JvmField val entries = ArrayList<String>()
    /** Told of each new entry (MainActivity passes it on to the page). */
    @JvmField @Volatile var listener: Runnable? = null
    @JvmField val logger = Logger()

    @JvmStatic
    fun log(message: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date())
        synchronized(lock) { entries.add("$time $message") }
        if (debugEnabled) Log.d("RenvaRo", message)
        listener?.run()
    }

    class Logger {
        fun info(message: String) = log(message)
        fun warn(message: String) = log("<font color=\"#C62828\">$message</font>")
    }
}
