package unnamed

import com.renvaro.app.vpn.RenvaRoVpnService
import com.renvaro.app.vpn.engine.XrayEngine
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.atomic.AtomicBoolean

/** The one Xray engine of the process and the calls VpnStarter makes on it. */
object CoroutineConstants {
    /** The running engine; every caller reads it here. */
    @JvmField @Volatile var engine: XrayEngine? = null

    /** Starts the engine (made once) with the config; true when its local port opened. */
    @JvmStatic
    @Synchronized
    fun startXray(service: RenvaRoVpnService, configJson: String, uuid: String, dnsServers: List<*>): Boolean {
        if (configJson.isBlank()) {
            AppLog.logger.warn("Configuração Xray vazia.")
            return false
        }
        val e = engine ?: XrayEngine().also { engine = it }
        AppLog.log("Xray: iniciando (DNS ${dnsServers.joinToString(", ")})")
        return e.start(service, configJson)
    }

    /** Whether the engine really runs, with the error to hand on when it does not. */
    @JvmStatic
    fun readXrayResult(): XrayResult =
        if (engine?.isRunning() == true) XrayResult(true, null)
        else XrayResult(false, "O núcleo Xray não está em execução.")

    @JvmStatic
    fun stopXray() {
        engine?.stop()
    }
}

class XrayResult(@JvmField val success: Boolean, @JvmField val error: String?)

/** The Xray start's result for the step that waits on it (RenvaRoVpnService.xrayEngine). */
class EngineHandle {
    @JvmField val result = CompletableDeferred<Boolean>()
    @JvmField @Volatile var error: String? = null

    fun complete(success: Boolean, error: String?) {
        this.error = error
        result.complete(success)
    }
}

object LogCaptureState {
    /** Set once the native stdout/stderr capture has been started in this process. */
    @JvmField val started = AtomicBoolean(false)
}

/** Kind 22: the Xray core's callbacks, logged. */
class CoreCallbackHandler(private val kind: Int) : libv2ray.CoreCallbackHandler {
    override fun startup(): Long {
        AppLog.logger.info("Xray: núcleo iniciado")
        return 0
    }

    override fun shutdown(): Long {
        AppLog.logger.info("Xray: núcleo parado")
        return 0
    }

    override fun onEmitStatus(code: Long, status: String?): Long {
        if (!status.isNullOrBlank()) AppLog.log("[xray] $status")
        return 0
    }
}
