package unnamed

import android.content.Context
import androidx.profileinstaller.ProfileInstaller

/** Runs its tasks one at a time, in order, on [executor]. */
class SerialExecutor(private val executor: java.util.concurrent.Executor) : java.util.concurrent.Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        tasks.addLast(ProxyTask(this, 0, command))
        if (active == null) scheduleNext()
    }

    /** Starts the next task; each task calls this when it ends. */
    @Synchronized
    fun scheduleNext() {
        active = tasks.removeFirstOrNull()?.also { executor.execute(it) }
    }
}

/** Kind 1 writes the app's profile on a background thread; kind 0 writes it here. */
class ProfileInstallRunnable(private val context: Context, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 1) Thread(ProfileInstallRunnable(context, 0), "ProfileInstaller").start()
        else ProfileInstaller.writeProfile(context)
    }
}
