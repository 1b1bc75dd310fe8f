package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.TileService
import com.renvaro.app.vpn.RenvaRoVpnService
import javax.net.ssl.SNIHostName

/** Notification channels of the hotspot and of the VPN, and builders on them. */
object NotificationHelper {
    const val HOTSPOT_CHANNEL = "renvaro_hotspot"
    const val VPN_CHANNEL = "renvaro_vpn"
    @JvmField var hotspotName = "HotSpot"
    @JvmField var vpnName = "VPN"

    @JvmStatic fun findChannel(nm: NotificationManager): NotificationChannel? = nm.getNotificationChannel(HOTSPOT_CHANNEL)

    /** Reads the channels' visible names from the cached texts before a channel is made. */
    @JvmStatic
    fun prepareChannel() {
        hotspotName = Strings.text("LBL_HOTSPOT_CHANNEL", "HotSpot")
        vpnName = Strings.text("LBL_VPN_CHANNEL", "VPN")
    }

    @JvmStatic fun createChannel() = NotificationChannel(HOTSPOT_CHANNEL, hotspotName, NotificationManager.IMPORTANCE_LOW)

    @JvmStatic fun createVpnChannel() = NotificationChannel(VPN_CHANNEL, vpnName, NotificationManager.IMPORTANCE_LOW)

    @JvmStatic fun builderFor(context: Context) = Notification.Builder(context, HOTSPOT_CHANNEL)
}

object NotificationBuilder {
    @JvmStatic fun existingChannel(nm: NotificationManager): NotificationChannel? = nm.getNotificationChannel(NotificationHelper.VPN_CHANNEL)

    @JvmStatic fun createBuilder(context: Context) = Notification.Builder(context, NotificationHelper.VPN_CHANNEL)
}

object ForegroundHelper {
    @JvmStatic fun stopForegroundService(service: Service) = service.stopForeground(Service.STOP_FOREGROUND_REMOVE)

    /** SNIHostName exists on Android from 7.0 (API 24). */
    @JvmStatic
    fun prepare() {
        check(Build.VERSION.SDK_INT >= 24) { "SNI requer Android 7.0 ou superior" }
    }

    @JvmStatic fun hostNames(name: String) = SNIHostName(name)
}

object ServiceForeground {
    @JvmStatic fun stopForegroundCompat(service: Service) = ForegroundHelper.stopForegroundService(service)
}

object TileHelper {
    /** Android 14+ opens activities from a tile only through a PendingIntent. */
    @JvmStatic fun startActivity(tileService: TileService, pendingIntent: PendingIntent) = tileService.startActivityAndCollapse(pendingIntent)
}

object Api29Helper {
    /** The tunnel does not count as metered: the network under it decides. */
    @JvmStatic fun configureForApi29(builder: VpnService.Builder): VpnService.Builder = builder.setMetered(false)
}

/** Follows the default network: the VPN declares it as its underlying network. */
class VpnNetworkCallback(private val service: RenvaRoVpnService) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) = setUnderlying(arrayOf(network))

    override fun onLost(network: Network) = setUnderlying(null)

    private fun setUnderlying(networks: Array<Network>?) {
        try {
            service.setUnderlyingNetworks(networks)
        } catch (e: Exception) {
            CoroutineUtils.logError(e)
        }
    }
}
