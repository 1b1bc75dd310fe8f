/*
 * Tries stored configurations one by one until one gives a tunnel with working internet.
 * connectConfigs keeps the activity marked busy for the whole run and first tears down any session
 * that is connecting or connected. For each configuration it picks a test step by protocol and
 * runs it on the IO dispatcher. On success it copies the engine mode, SOCKS port and DNS into
 * RenvaRoVpnService statics, asks for VPN permission and checks the internet. A passing check ends
 * the run; otherwise the tunnel is torn down and the next configuration is tried.
 */
package unnamed

import com.renvaro.app.MainActivity
import com.renvaro.app.vpn.RenvaRoVpnService
import com.renvaro.app.vpn.engine.XrayEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import java.util.regex.Pattern

/** Connects to the first configuration that succeeds; falls back to the next on failure. */
suspend fun connectConfigs(activity: MainActivity) {
    // The finally block resets busy on every exit, including the early returns and cancellation.
    activity.busy = true
    try {
        // Only SSH-like protocols are tried, the selected one first; an empty list shows a toast
        // and returns.
        val toTest = activity.configs.sortedBy { it.id != activity.selectedConfig?.id }.filter { MainActivity.isSshLikeProtocol(it.protocol) }
        if (toTest.isEmpty()) {
            activity.showToast(MainActivity.getLocalizedText(activity, "LBL_CONFIG_NOT_FOUND_TEXT", "Nenhuma configuração encontrada"))
            return
        }

        if (activity.connecting || activity.vpnConnected) {
            try {
                stopVpn(activity)
                // The engine is stopped through reflection inside runCatching, so a failing
                // getMethod or invoke does not prevent resetTunnelState.
                runCatching {
                    val manager = CoroutineConstants.engine
                    if (manager != null) {
                        manager.javaClass.getMethod("stop").invoke(manager)
                    }
                }
                resetTunnelState()
            } catch (ignored: Exception) {
            }
            // These flags are cleared even when teardown threw, because the catch above swallows
            // the error.
            activity.vpnConnected = false
            activity.connecting = false
            activity.stopTrafficMonitoring()
            activity.updateLocalIpLabel()
        }

        for (cfg in toTest) {
            // Cancellation is checked once per configuration, and a cancelled run returns without
            // setting the disconnected status.
            if (currentCoroutineContext()[Job]?.isActive == false) return
            activity.selectedConfig = cfg
            activity.runOnUiThread(ConnectingRunnable(activity, 3))
            AppLog.log("Testando configuração: ${cfg.name}")

            // Text typed into the inputs wins over the configuration's overrides, and a blank
            // field falls back to them. Host and UUID are trimmed but the port is not.
            val host = activity.binding.hostInput.text?.toString()?.trim().orEmpty().ifBlank { cfg.overrides.host.orEmpty() }
            val port = (activity.binding.portInput.text?.toString().orEmpty()).ifBlank { cfg.overrides.port.orEmpty() }
            val uuid = activity.binding.uuidInput.text?.toString()?.trim().orEmpty().ifBlank { cfg.overrides.uuid.orEmpty() }

            // An Xray or V2Ray configuration without a UUID counts as a failure, and no network
            // step runs for it.
            val success = if (MainActivity.isXrayOrV2RayProtocol(cfg.protocol) && uuid.isBlank()) {
                AppLog.log("Pulando ${cfg.name}: UUID não informado.")
                false
            } else {
                when {
                    MainActivity.isXrayOrV2RayProtocol(cfg.protocol) -> {
                        val dnsServers = arrayListOf(cfg.dnsServers.dns1, cfg.dnsServers.dns2).filter { server ->
                            !server.isBlank() && server != "0.0.0.0" &&
                                Pattern.compile("^\\d{1,3}(\\.\\d{1,3}){3}$").matcher(server).matches() &&
                                server.split('.').all { (it.toIntOrNull() ?: -1) in 0..255 }
                        }
                        // the Xray engine class has to be available
                        if (runCatching { XrayEngine::class.java }.isSuccess) {
                            withContext(Dispatchers.IO, WebSocketTunnelStep(activity, cfg, uuid, dnsServers, null))
                        } else {
                            false
                        }
                    }
                    // Because && short-circuits, the host check runs only if the DNSTT step
                    // succeeded.
                    cfg.protocol == "SSH_DNSTT" -> {
                        withContext(Dispatchers.IO, SshDnsttStep(cfg, null, activity)) &&
                            withContext(Dispatchers.IO, CheckHostStep(cfg, activity, host, port, null))
                    }
                    else -> withContext(Dispatchers.IO, InternetCheckStep(cfg, activity, host, port, null))
                }
            }

            if (success) {
                // These statics are set before requestVpnPermission, so they already hold this
                // configuration's values when the permission is requested.
                RenvaRoVpnService.engineMode = if (MainActivity.isXrayOrV2RayProtocol(cfg.protocol)) "XRAY" else "SSH"
                RenvaRoVpnService.socksPort = if (MainActivity.isXrayOrV2RayProtocol(cfg.protocol)) 10808 else sshSocksPort
                RenvaRoVpnService.dns1 = cfg.dnsServers.dns1
                RenvaRoVpnService.dns2 = cfg.dnsServers.dns2
                activity.requestVpnPermission()
                activity.vpnConnected = true
                activity.connecting = true
                activity.updateStartButtonText()
                activity.setControlsEnabled(false)
                val connectedLabel = MainActivity.getLocalizedText(activity, "LBL_STATE_CONNECTED", "Conectado")
                activity.setStatusText(connectedLabel, cfg.name, false)
                AppLog.log("<b>$connectedLabel</b>")
                // ConnectedStep decides whether this configuration is kept. If it returns true,
                // the sound plays, traffic monitoring starts and the whole run returns.
                val internetOk = withContext(Dispatchers.IO, ConnectedStep(activity, null))
                AppLog.log(if (internetOk) "<b>Internet OK</b>" else "Sem resposta da internet")
                if (internetOk) {
                    activity.playAlertSound(com.renvaro.app.u183.R.raw.connected)
                    activity.startTrafficMonitoring()
                    return
                }
                // With no internet the tunnel is torn down and vpnConnected is cleared before the
                // loop moves on.
                try {
                    stopVpn(activity)
                    runCatching {
                        val manager = CoroutineConstants.engine
                        if (manager != null) {
                            manager.javaClass.getMethod("stop").invoke(manager)
                        }
                    }
                    resetTunnelState()
                } catch (ignored: Exception) {}
                activity.vpnConnected = false
                activity.stopTrafficMonitoring()
            } else {
                // Teardown also runs after a failed test, before the next configuration is tried.
                try {
                    stopVpn(activity)
                    runCatching {
                        val manager = CoroutineConstants.engine
                        if (manager != null) {
                            manager.javaClass.getMethod("stop").invoke(manager)
                        }
                    }
                    resetTunnelState()
                } catch (ignored: Exception) {}
            }
        }

        // This is reached only when no configuration passed both its test and the internet check.
        activity.setStatusText(
            MainActivity.getLocalizedText(activity, "LBL_STATE_DISCONNECTED", "Desconectado"),
            "Nenhuma configuração conectou com internet",
            true,
        )
    } finally {
        activity.busy = false
    }
}
