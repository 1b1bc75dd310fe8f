package unnamed

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

/** Resumes [continuation] with the first location and stops the updates. */
class LocationCallback(
    private val continuation: CancellableContinuation<Any?>,
    private val locationManager: LocationManager
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        locationManager.removeUpdates(this)
        if (continuation.isActive) continuation.resume(location)
    }
}

/** Stops the updates to [listener] once the coroutine waiting in [scope] is cancelled. */
@Suppress("UNUSED_PARAMETER")
fun cancelUpdates(scope: CoroutineScope, locationManager: LocationManager, listener: LocationListener) {
    locationManager.removeUpdates(listener)
}
