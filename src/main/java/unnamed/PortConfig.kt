package unnamed

import android.content.DialogInterface
import com.renvaro.app.vpn.RenvaRoVpnService

object PortConfig {
    /** Gives the current SOCKS port of the connection (-1 when there is none). */
    @JvmField val DEFAULT: () -> Int = { RenvaRoVpnService.socksPort }

    /** The plain OK of an alert: closes it. */
    @JvmField val dialogCallback = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
}
