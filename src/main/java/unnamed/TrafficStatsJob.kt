/*
 * While activity.vpnConnected stays true, refreshes the traffic panel once a second. It shows
 * device-wide received and sent bytes since the stored baselines, elapsed time since
 * trafficTimeMillis, and the last ping. It can also push a notification update every fifth tick.
 */
package unnamed

import android.net.TrafficStats

import com.renvaro.app.MainActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun CoroutineScope.trafficStatsJob(activity: MainActivity, notifyPeriodically: Boolean) {
    var tick = 0
    while (activity.vpnConnected) {
        // The clamp keeps the count at zero if the device total falls below the baseline.
        val rx = (TrafficStats.getTotalRxBytes() - activity.rxBytesBase).coerceAtLeast(0)
        val tx = (TrafficStats.getTotalTxBytes() - activity.txBytesBase).coerceAtLeast(0)
        val elapsed = (System.currentTimeMillis() - activity.trafficTimeMillis) / 1000

        activity.binding.rxText.text   = MainActivity.formatBytes(activity, rx)
        activity.binding.txText.text   = MainActivity.formatBytes(activity, tx)
        activity.binding.timeText.text = elapsed.let { s ->
            val d = s / 86400; val h = (s % 86400) / 3600; val m = (s % 3600) / 60; val ss = s % 60
            if (d > 0) String.format("%dd %02d:%02d:%02d", d, h, m, ss)
            else String.format("%02d:%02d:%02d", h, m, ss)
        }
        activity.binding.pingText.text = activity.pingResult?.let { "$it ms" } ?: "-"

        // Fires on ticks 0, 5, 10 and so on, so the first update goes out at once.
        if (notifyPeriodically && tick % 5 == 0) {
            launch(Dispatchers.Default) { notifyTraffic(activity) }
        }
        tick++
        delay(1000)
    }
}
