package unnamed

import android.content.Context
import java.io.File

/** Logs an uncaught exception and keeps its trace in crash.txt, then hands it to the previous handler. */
class CrashHandler(private val context: Context, private val previous: Thread.UncaughtExceptionHandler?) :
    Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        try {
            AppLog.logger.warn("Erro em ${thread.name}: ${error.javaClass.simpleName}: ${error.message}")
            File(context.filesDir, "crash.txt").writeText(error.stackTraceToString())
        } catch (ignored: Throwable) {
        }
        previous?.uncaughtException(thread, error)
    }
}
