package unnamed

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.service.quicksettings.TileService
import com.jcraft.jsch.Session
import com.renvaro.app.MainActivity
import com.renvaro.app.qs.RenvaRoTileService
import com.renvaro.app.vpn.RenvaRoVpnService
import java.util.concurrent.TimeUnit

/** The SSH tunnel's state and the calls that tear it down. */
object CoreHelpers {
    /** Local port forwarded over SSH to the server's UDP gateway; -1 when none. */
    @JvmField @Volatile var forwardedPort = -1
    @JvmField @Volatile var session: Session? = null
    @JvmField @Volatile var socksServer: Socks5Server? = null
    /** The DNSTT client process of an SSH_DNSTT config. */
    @JvmField @Volatile var dnsttProcess: Process? = null

    @JvmStatic
    fun requestQsTileListening(context: Context) {
        try {
            TileService.requestListeningState(context, ComponentName(context, RenvaRoTileService::class.java))
        } catch (ignored: Exception) {
        }
    }

    /** Closes the SOCKS server, the SSH session and the DNSTT client, waiting for it to end. */
    @JvmStatic
    fun resetTunnelState() {
        socksServer?.close()
        socksServer = null
        try { session?.disconnect() } catch (ignored: Exception) {}
        session = null
        dnsttProcess?.destroy()
        // The next client binds the same local port: the old one must be gone first.
        dnsttProcess?.waitFor(3, TimeUnit.SECONDS)
        dnsttProcess = null
        forwardedPort = -1
    }

    /** Asks a running VPN service to stop. */
    @JvmStatic
    fun stopVpn(context: Context) {
        if (!RenvaRoVpnService.running) return
        try {
            context.startService(Intent(context, RenvaRoVpnService::class.java).setAction("com.renvaro.app.VPN_STOP"))
        } catch (e: Exception) {
            CoroutineUtils.logError(e)
        }
    }

    @JvmStatic fun <T> singletonListOf(value: T): List<T> = listOf(value)
}

fun stopVpn(activity: MainActivity) = CoreHelpers.stopVpn(activity)

fun resetTunnelState() = CoreHelpers.resetTunnelState()
