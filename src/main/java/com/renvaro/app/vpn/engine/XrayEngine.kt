/*
 * Wraps the libv2ray native core. prepareCore redirects native stdout and stderr into a pipe once
 * per process, with a daemon thread reading the other end. It then sets the Go runtime context and
 * initializes the core environment while holding a 60-second partial wake lock, and sets running
 * only if that succeeds. start calls prepareCore and reuses or creates one CoreController. It
 * waits up to 2 s for loopback port 10808 to become bindable, starts the loop with the JSON
 * config, then polls up to 5 s for that port to become taken. start and stop lock on the instance,
 * while running and controller are volatile so unlocked readers see current values.
 */
package com.renvaro.app.vpn.engine

import android.content.Context
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.system.Os
import android.util.Base64

import go.Seq

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.ServerSocket

import libv2ray.CoreController
import libv2ray.Libv2ray

import unnamed.AppLog
import unnamed.CoreCallbackHandler
import unnamed.LogCaptureState
import unnamed.ProxyTask

/**
 * Engine Principal (XRay)
 * Encapsula a comunicação com a biblioteca nativa libv2ray.
 */
class XrayEngine {

    /**
     * Callback handler given to the single CoreController that start creates.
     */
    val coreConfig = CoreCallbackHandler(22)

    /**
     * Means the core environment was initialized; it does not track whether the proxy loop runs,
     * which isRunning reads from the controller.
     */
    @Volatile var running = false

    /**
     * Created lazily by start and reused by every later start and stop.
     */
    @Volatile var controller: CoreController? = null

    /**
     * Does nothing once initialization has succeeded; a failed attempt leaves running false so the
     * next call retries. Errors are logged, not thrown.
     */
    fun prepareCore(context: Context) {
        if (running) return
        // The compare-and-set lets only the first caller in the process redirect the descriptors,
        // even when initialization later fails and this method runs again.
        if (LogCaptureState.started.compareAndSet(false, true)) {
            try {
                val pipe = ParcelFileDescriptor.createPipe()
                val read = pipe[0]
                val write = pipe[1]

                // Redireciona stdout/stderr nativos para o pipe
                Os.dup2(write.fileDescriptor, 1)
                Os.dup2(write.fileDescriptor, 2)
                // Descriptors 1 and 2 now hold their own references to the pipe, so the original
                // write end can be closed.
                write.close()

                val reader = BufferedReader(
                    InputStreamReader(ParcelFileDescriptor.AutoCloseInputStream(read))
                )
                // Daemon thread, so draining native output never keeps the process alive.
                Thread(ProxyTask(reader, 5, "[xray] "), "NativeLogCapture")
                    .apply { isDaemon = true }.start()
            } catch (t: Throwable) {
                AppLog.logger.warn("Falha ao capturar log nativo: ${t.javaClass.simpleName}: ${t.message}")
            }
        }

        var initLock: PowerManager.WakeLock? = null
        try {
            val appCtx = context.applicationContext
            // Gives the Go bindings the application context before any libv2ray call.
            Seq.setContext(appCtx)

            try {
                val pm = appCtx.getSystemService(Context.POWER_SERVICE) as PowerManager
                // Not reference-counted and limited to 60 s, so the single release in finally
                // frees it, and it lapses by itself if release never runs.
                initLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "renvaro:xray-init").apply {
                    setReferenceCounted(false)
                    acquire(60000)
                }
            } catch (_: Throwable) {}

            // Falls back to an app-private directory when getExternalFilesDir returns null.
            val assetsDir = appCtx.getExternalFilesDir("assets")
                ?: appCtx.getDir("assets", Context.MODE_PRIVATE)

            val devIdHash = run {
                val buf = ByteArray(32)
                "android_id".toByteArray().copyInto(buf)
                Base64.encodeToString(buf, Base64.NO_PADDING or Base64.NO_WRAP)
            }

            Libv2ray.initCoreEnv(assetsDir.absolutePath, devIdHash)

            // Reached only when initCoreEnv returns without throwing.
            running = true
        } catch (t: Throwable) {
            AppLog.logger.warn("Falha ao preparar o núcleo: ${t.javaClass.simpleName}: ${t.message}")
        } finally {
            try { initLock?.release() } catch (_: Throwable) {}
        }
    }

    private fun canBindLocalPort(): Boolean =
        try {
            ServerSocket().use { s ->
                s.reuseAddress = true
                s.bind(InetSocketAddress("127.0.0.1", 10808))
            }
            true
        } catch (t: Throwable) {
            false
        }

    @Synchronized
    fun start(ctx: Context, configJson: String): Boolean {
        prepareCore(ctx)
        if (!running) return false
        try {
            val ctl = controller ?: Libv2ray.newCoreController(coreConfig).also { controller = it }
            // Stops a previous loop so the new config replaces it.
            if (ctl.isRunning) ctl.stopLoop()

            // Aguarda até 2 s a porta local ficar livre
            val t0 = System.currentTimeMillis()
            // After 2 s the loop starts whatever the port state.
            while (System.currentTimeMillis() - t0 < 2000 && !canBindLocalPort()) {
                // An interrupt here is thrown to the outer catch, and start returns false.
                Thread.sleep(50)
            }

            ctl.startLoop(configJson)

            // Aguarda até 5 s o núcleo ocupar a porta local; uma espera interrompida conta como falha
            val t1 = System.currentTimeMillis()
            var ok = false
            while (System.currentTimeMillis() - t1 < 5000) {
                // A port that can no longer be bound is taken as the core listening. A core that
                // binds after about 300 ms is seen on roughly the fourth check.
                if (!canBindLocalPort()) { ok = true; break }
                try { Thread.sleep(100) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); break }
            }

            if (ok) return true
            // Stops the loop on timeout so a half-started core is not left running.
            try { ctl.stopLoop() } catch (_: Throwable) {}
            AppLog.logger.warn("O núcleo não abriu o encaminhamento local.")
            return false
        } catch (t: Throwable) {
            AppLog.logger.warn("Falha ao iniciar o núcleo: ${t.message}")
            return false
        }
    }

    /**
     * False before any start or when the native call throws.
     */
    fun isRunning(): Boolean = try { controller?.isRunning == true } catch (_: Throwable) { false }

    @Synchronized
    fun stop() {
        // Keeps the controller so a later start reuses it.
        try { if (controller?.isRunning == true) controller?.stopLoop() } catch (_: Throwable) {}
    }
}
