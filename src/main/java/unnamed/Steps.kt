package unnamed

import android.app.NotificationManager
import android.content.Intent
import android.net.TrafficStats
import com.jcraft.jsch.JSch
import com.jcraft.jsch.SocketFactory
import com.renvaro.app.MainActivity
import com.renvaro.app.vpn.RenvaRoVpnService
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/** Local port of the SOCKS5 server that an SSH connection serves. */
@JvmField var sshSocksPort = 1080

/** Local port the DNSTT client of an SSH_DNSTT config listens on. */
@JvmField var dnsttLocalPort = 5301

/** Address ConnectedStep asks through the SOCKS port to see that the internet answers. */
@JvmField var internetCheckUrl = "http://connectivitycheck.gstatic.com/generate_204"

/** JSch connects through TLS with the config's SNI. */
private class SniJschSocketFactory(serverName: String) : SocketFactory {
    private val factory = SniSocketFactory(SSLContext.getInstance("TLS").apply {
        // The TLS front of an SSH server has no certificate the app could know: any one is taken, and the
        // session takes any host key too (StrictHostKeyChecking=no).
        init(null, arrayOf(object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }), null)
    }.socketFactory, serverName, 0)

    override fun createSocket(host: String, port: Int): Socket = factory.createSocket(host, port)
    override fun getInputStream(socket: Socket) = socket.getInputStream()
    override fun getOutputStream(socket: Socket) = socket.getOutputStream()
}

/**
 * Logs in over SSH with the user and password of the activity, serves SOCKS5 on [sshSocksPort]
 * and forwards the server's UDP gateway; true only when all is up, else all is torn down.
 */
fun openSshTunnel(cfg: ServerConfig, activity: MainActivity, host: String, port: Int): Boolean {
    try {
        val session = JSch().getSession(activity.user, host, port)
        CoreHelpers.session = session
        session.setPassword(activity.password)
        session.setConfig("StrictHostKeyChecking", "no")
        if (cfg.sni.isNotBlank()) session.setSocketFactory(SniJschSocketFactory(cfg.sni))
        session.connect(15_000)
        val server = Socks5Server(session)
        CoreHelpers.socksServer = server
        val ss = ServerSocket()
        ss.reuseAddress = true
        ss.bind(InetSocketAddress("127.0.0.1", sshSocksPort), 50)
        server.serverSocket = ss
        server.running.set(true)
        Thread(ProxyTask(server, 13, ss), "TcSocks5-accept").apply { isDaemon = true }.start()
        if (cfg.udpgwPort in 1..65535) {
            CoreHelpers.forwardedPort = session.setPortForwardingL("127.0.0.1", 0, "127.0.0.1", cfg.udpgwPort)
        }
        AppLog.log("SSH conectado em $host:$port")
        return true
    } catch (e: Exception) {
        AppLog.logger.warn("SSH falhou ($host:$port): ${e.message}")
        CoreHelpers.resetTunnelState()
        return false
    }
}

class InternetCheckStep(val cfg: ServerConfig, val activity: MainActivity, val host: String, val port: String, val continuation: Any?) :
    suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope) = openSshTunnel(cfg, activity, host, port.toIntOrNull() ?: 22)
}

/** Starts the config's DNSTT client on [dnsttLocalPort]; true once the port answers. */
class SshDnsttStep(val cfg: ServerConfig, val continuation: Any?, val activity: MainActivity) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        val bin = File(activity.applicationInfo.nativeLibraryDir, "libdnstt.so")
        if (!bin.exists()) {
            AppLog.logger.warn("Cliente DNSTT não encontrado.")
            return false
        }
        val process = ProcessBuilder(bin.absolutePath, "-udp", cfg.dnsttResolver, "-pubkey", cfg.dnsttKey, cfg.dnsttDomain,
            "127.0.0.1:$dnsttLocalPort").directory(activity.filesDir).redirectErrorStream(true).start()
        CoreHelpers.dnsttProcess = process
        Thread(ProcessReader(19, process), "Dnstt").apply { isDaemon = true }.start()
        repeat(100) {
            if (!process.isAlive) return false
            try {
                Socket().use { it.connect(InetSocketAddress("127.0.0.1", dnsttLocalPort), 200) }
                AppLog.log("DNSTT em 127.0.0.1:$dnsttLocalPort")
                return true
            } catch (e: IOException) {
                delay(100)
            }
        }
        return false
    }
}

/** Logs in over SSH through the DNSTT client's local port. */
class CheckHostStep(val cfg: ServerConfig, val activity: MainActivity, val host: String, val port: String, val continuation: Any?) :
    suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope) = openSshTunnel(cfg, activity, "127.0.0.1", dnsttLocalPort)
}

/**
 * Starts the VPN service in XRAY mode with the Xray config (SOCKS inbound on 127.0.0.1:10808, a
 * WebSocket outbound to the server) and waits for the engine's result.
 */
class WebSocketTunnelStep(val activity: MainActivity, val cfg: ServerConfig, val uuid: String, val dnsServers: List<String>, val continuation: Any?) :
    suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        val host = cfg.overrides.host.orEmpty()
        val vless = cfg.protocol == "XRAY"
        val user = JSONObject().put("id", uuid).apply { if (vless) put("encryption", "none") else put("alterId", 0) }
        val stream = JSONObject().put("network", "ws").put("security", if (cfg.tls) "tls" else "none")
            .put("wsSettings", JSONObject().put("path", cfg.path).put("headers", JSONObject().put("Host", cfg.sni.ifBlank { host })))
        if (cfg.tls) stream.put("tlsSettings", JSONObject().put("serverName", cfg.sni.ifBlank { host }))
        val config = JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("dns", JSONObject().put("servers", JSONArray(dnsServers)))
            .put("inbounds", JSONArray().put(JSONObject().put("tag", "socks").put("listen", "127.0.0.1").put("port", 10808)
                .put("protocol", "socks").put("settings", JSONObject().put("udp", true))))
            .put("outbounds", JSONArray().put(JSONObject().put("protocol", if (vless) "vless" else "vmess")
                .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject().put("address", host)
                    .put("port", cfg.overrides.port?.toIntOrNull() ?: 443).put("users", JSONArray().put(user)))))
                .put("streamSettings", stream)))
        val handle = EngineHandle()
        RenvaRoVpnService.xrayEngine = handle
        activity.startService(Intent(activity, RenvaRoVpnService::class.java)
            .putExtra("engineMode", "XRAY").putExtra("socksPort", 10808)
            .putExtra("dns1", cfg.dnsServers.dns1).putExtra("dns2", cfg.dnsServers.dns2)
            .putExtra("xrayConfigV2ray", config.toString()).putExtra("xrayClientUuid", uuid)
            .putStringArrayListExtra("xrayDnsServers", ArrayList(dnsServers)))
        val ok = withTimeoutOrNull(30_000) { handle.result.await() } ?: false
        if (!ok) AppLog.logger.warn("Xray não iniciou: ${handle.error ?: "tempo esgotado"}")
        return ok
    }
}

/** Asks [internetCheckUrl] through the SOCKS port; sets the activity's ping on an answer. */
class ConnectedStep(val activity: MainActivity, val continuation: Any?) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = try {
        val start = System.currentTimeMillis()
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", RenvaRoVpnService.socksPort))
        val conn = URL(internetCheckUrl).openConnection(proxy) as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        val code = conn.responseCode
        conn.disconnect()
        (code in 200..399).also { if (it) activity.pingResult = System.currentTimeMillis() - start }
    } catch (e: Exception) {
        AppLog.logger.warn("Teste de internet falhou: ${e.message}")
        false
    }
}

/** Kind 3: shows the config being tried. */
class ConnectingRunnable(val activity: MainActivity, val kind: Int) : Runnable {
    override fun run() {
        activity.connecting = true
        activity.updateSelectedConfigView()
        activity.updateStartButtonText()
        activity.setControlsEnabled(false)
        activity.setStatusText(MainActivity.getLocalizedText(activity, "LBL_STATE_CONNECTING", "Conectando…"),
            activity.selectedConfig?.name.orEmpty(), false)
    }
}

/** Shows the traffic so far in the VPN's notification while the VPN runs. */
fun notifyTraffic(activity: MainActivity) {
    if (!RenvaRoVpnService.running) return
    val rx = MainActivity.formatBytes(activity, (TrafficStats.getTotalRxBytes() - activity.rxBytesBase).coerceAtLeast(0))
    val tx = MainActivity.formatBytes(activity, (TrafficStats.getTotalTxBytes() - activity.txBytesBase).coerceAtLeast(0))
    val notification = NotificationBuilder.createBuilder(activity).setContentTitle(Checks.appTitle)
        .setContentText("↓ $rx  ↑ $tx").setSmallIcon(android.R.drawable.ic_lock_lock).setOngoing(true).build()
    activity.getSystemService(NotificationManager::class.java)?.notify(1, notification)
}
