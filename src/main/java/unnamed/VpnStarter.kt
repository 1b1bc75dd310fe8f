/*
 * Brings the VPN up from a Runnable: it marks the service alive, copies its settings into static
 * fields on RenvaRoVpnService, takes a wake lock and goes foreground. In XRAY mode it then starts
 * the Xray engine and checks its result before it builds the tun interface. Once the interface is
 * established, the descriptor goes to tun2socks, with pdnsd as the resolver when it can be
 * started, and the notification is updated. In XRAY mode, each outcome clears the static
 * xrayEngine field and completes the engine taken from it, and the early-exit failure paths end in
 * service.stopVpn().
 */
package unnamed

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import com.renvaro.app.vpn.RenvaRoVpnService
import java.io.File

/**
 * socksPort is also passed straight to startPdnsd and startTun2Socks, while the other parameters
 * are read back through the static fields.
 */
class VpnStarter(
    val service: RenvaRoVpnService,
    val socksPort: Int,
    val engineMode: String,
    val dns1: String,
    val dns2: String,
    val config: String,
    val uuid: String,
    val dnsList: ArrayList<String>
) : Runnable {

    override fun run() {

        // A second run while the service is already alive returns at once, so a repeated start
        // does not build a second tun interface.
        if (service.alive) {
            return
        }

        service.alive = true

        // Parameters are stored into static fields, and later steps read only the fields:
        // startXray gets config, uuid and dnsList, while the DNS candidates below come from dns1
        // and dns2.
        RenvaRoVpnService.running       = true
        RenvaRoVpnService.socksPort     = socksPort
        RenvaRoVpnService.engineMode    = engineMode
        RenvaRoVpnService.dns1          = dns1
        RenvaRoVpnService.dns2          = dns2
        RenvaRoVpnService.xrayConfig    = config
        RenvaRoVpnService.clientUuid    = uuid
        RenvaRoVpnService.dnsServers    = dnsList

        CoreHelpers.requestQsTileListening(service)

        try {
            // If the wake lock cannot be created or acquired, the error is swallowed and the VPN
            // starts without it.
            val wakeLock =
                (service.getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "renvaro:vpn")

            // Not reference-counted, so one release frees the lock however many times acquire ran;
            // it is acquired with no timeout.
            wakeLock.setReferenceCounted(false)
            wakeLock.acquire()

            service.wakeLock = wakeLock
        } catch (_: Throwable) {
        }

        // Notification id 1 is reused at the end, so "Conectado" replaces this "Conectando…"
        // notification.
        service.startForeground(
            1,
            service.buildNotification("Conectando…")
        )

        val isXray = RenvaRoVpnService.engineMode == "XRAY"

        if (isXray) {

            // On failure, xrayEngine is read and set to null before it is completed, so this
            // attempt completes it only once; the alive and running flags are reset first.
            if (!CoroutineConstants.startXray(
                    service,
                    RenvaRoVpnService.xrayConfig,
                    RenvaRoVpnService.clientUuid,
                    RenvaRoVpnService.dnsServers
                )
            ) {
                val engine = RenvaRoVpnService.xrayEngine
                RenvaRoVpnService.xrayEngine = null

                service.alive    = false
                RenvaRoVpnService.running = false

                engine?.complete(false, null)

                service.stopVpn()
                return
            }

            // Xray has started here, so a failed result stops it first, and result.error is passed
            // on to the waiting engine.
            val result = CoroutineConstants.readXrayResult()

            if (!result.success) {
                CoroutineConstants.stopXray()

                val engine = RenvaRoVpnService.xrayEngine
                RenvaRoVpnService.xrayEngine = null

                service.alive    = false
                RenvaRoVpnService.running = false

                engine?.complete(false, result.error)

                service.stopVpn()
                return
            }

            val engine = RenvaRoVpnService.xrayEngine
            RenvaRoVpnService.xrayEngine = null

            engine?.complete(true, null)

            // If alive was cleared while Xray was starting, Xray is stopped and no tun interface
            // is built.
            if (!service.alive) {
                CoroutineConstants.stopXray()
                return
            }
        }

        // In XRAY mode this is set only after the engine reported success.
        service.lastStartTime = System.currentTimeMillis()

        try {
            val connectivityManager =
                service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            service.connectivityManager = connectivityManager

            val networkCallback = VpnNetworkCallback(service)

            // A registration failure is swallowed and the static networkCallback is left
            // unchanged.
            connectivityManager.registerDefaultNetworkCallback(networkCallback)

            RenvaRoVpnService.networkCallback = networkCallback
        } catch (_: Exception) {
        }

        val dnsValues = listOf(
            RenvaRoVpnService.dns1,
            RenvaRoVpnService.dns2
        )

        val validDnsValues = ArrayList<String>()

        // Keep only well-formed IPv4 addresses, skipping 0.0.0.0
        for (item in dnsValues) {
            val value = item?.trim() ?: continue

            if (value == "0.0.0.0") {
                continue
            }

            val parts = value.split('.')

            val validIPv4 =
                parts.size == 4 && parts.all {
                    it.isNotEmpty() &&
                            it.length <= 3 &&
                            it.all(Char::isDigit) &&
                            (it.toIntOrNull() ?: -1) in 0..255
                }

            if (validIPv4) {
                validDnsValues.add(value)
            }
        }

        // XRAY mode ignores dns1 and dns2 and uses a fixed pair; otherwise the valid user values
        // are used, and the other fixed pair is used only when none are valid.
        val dnsSetToUse =
            when {
                isXray -> listOf("1.1.1.1", "1.0.0.1")

                validDnsValues.isEmpty() -> listOf(
                    "8.8.8.8",
                    "8.8.4.4"
                )

                else -> validDnsValues
            }

        // Interception is on only outside XRAY mode and only when the user supplied at least one
        // valid address.
        val localDnsInterceptEnabled =
            !isXray && validDnsValues.isNotEmpty()

        val pdnsdBinary =
            File(
                service.applicationInfo.nativeLibraryDir,
                "libpdnsd.so"
            )

        // Because of the && below, startPdnsd is never called when this binary is missing from
        // nativeLibraryDir.
        val hasLocalResolver =
            pdnsdBinary.exists()

        val tunCidrValue =
            if (isXray) {
                30
            } else {
                16
            }

        try {
            val builder =
                service.Builder()
                    .setSession(Checks.sessionName)
                    .setMtu(1500)
                    .addAddress("10.10.0.1", tunCidrValue)
                    .addRoute("0.0.0.0", 0)

            // On API 29 and above, the builder gets extra configuration before the DNS servers are
            // added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Api29Helper.configureForApi29(builder)
            }

            for (dns in dnsSetToUse) {
                builder.addDnsServer(dns)
            }

            // Excluding the app's own package keeps its own traffic out of the tunnel; if
            // exclusion throws, setup continues without it.
            try {
                builder.addDisallowedApplication(service.packageName)
            } catch (_: Exception) {
            }

            builder.setBlocking(false)

            AppLog.log(
                Strings.text(
                    "LBL_OPENING_INTERFACE_TUN",
                    "Abrindo interface tun"
                )
            )

            val pfd: ParcelFileDescriptor? =
                builder.establish()

            // establish() returns null when the app is not prepared as a VPN, and the start is
            // abandoned.
            if (pfd == null) {
                service.stopVpn()
                return
            }

            // The descriptor is stored on the service before forwarding starts.
            service.tunFd = pfd

            // The second argument is true only if the pdnsd binary exists and startPdnsd
            // succeeded.
            val tun2socksOk =
                service.startTun2Socks(
                    pfd,
                    hasLocalResolver &&
                            service.startPdnsd(
                                dnsSetToUse,
                                socksPort
                            ),
                    localDnsInterceptEnabled,
                    isXray,
                    socksPort
                )

            if (!tun2socksOk) {
                AppLog.log(
                    "Falha ao iniciar o encaminhamento da VPN."
                )

                service.stopVpn()
                return
            }

            if (!isXray) {
                AppLog.log(
                    Strings.text(
                        "LBL_DNS_FORWARDING_ENABLED",
                        "<b>Encaminhamento de DNS habilitado</b>"
                    )
                )
            }

            AppLog.log(
                Strings.text(
                    "LBL_LOCAL_IP_INFO",
                    "IPv4 Local: %1\$s/%2\$d MTU: %3\$d"
                )
                    .replace("%1\$s", "10.10.0.1")
                    .replace("%2\$d", tunCidrValue.toString())
                    .replace("%3\$d", "1500")
            )

            AppLog.log(
                String.format(
                    Strings.text(
                        "LBL_DNS_SERVER_INFO",
                        "Servidor DNS: %s"
                    ),
                    dnsSetToUse.joinToString(", ")
                )
            )

            AppLog.log(
                String.format(
                    Strings.text(
                        "LBL_ROUTES_INFO_INCL",
                        "Rotas: %s"
                    ),
                    "0.0.0.0"
                )
            )

            AppLog.log(
                Strings.text(
                    "LBL_VPN_ESTABLISHED",
                    "<b>VPN estabelecido</b>"
                )
            )
        } catch (_: Exception) {

            // Any exception from the builder, establish, tun2socks or these logs ends here with
            // stopVpn.
            AppLog.log(
                Strings.text(
                    "LBL_ERROR_INTERFACE_TUN",
                    "Erro ao criar interface tun"
                )
            )

            service.stopVpn()
            return
        }

        // A failure to update the notification is ignored, and the VPN stays up.
        try {
            service.getSystemService(NotificationManager::class.java)
                .notify(
                    1,
                    service.buildNotification("Conectado")
                )
        } catch (_: Exception) {
        }
    }
}
