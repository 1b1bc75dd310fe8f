package unnamed

/** Logs an uncaught exception, then hands it to the previous handler. */
class CrashHandler(context: android.content.Context, private val previous: Thread.UncaughtExceptionHandler?) :
    Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        try {
            AppLog.logger.warn("Erro em ${thread.name}: ${error.javaClass.simpleName}: ${error.message}")
        } catch (ignored: Throwable) {
        }
        previous?.uncaughtException(thread, error)
    }
}
