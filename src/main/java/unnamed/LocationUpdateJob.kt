/*
 * Suspends while a LocationCallback built around the continuation receives updates requested from
 * the given provider on the main looper. A failed request resumes with null, and cancellation
 * passes the listener to cancelUpdates.
 */
package unnamed

import android.location.LocationManager
import android.os.Looper
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun CoroutineScope.awaitLocationUpdate(
  locationManager: LocationManager,
  provider: String
): Any? =
  suspendCancellableCoroutine { continuation ->
    val listener = LocationCallback(continuation, locationManager)
    try {
      // Zero minimum time and zero distance ask for every update the provider produces.
      locationManager.requestLocationUpdates(provider, 0, 0f, listener, Looper.getMainLooper())
    } catch (e: Exception) {
      if (continuation.isActive) {
        continuation.resume(null)
      }
    }
    continuation.invokeOnCancellation { cancelUpdates(this@awaitLocationUpdate, locationManager, listener) }
  }
