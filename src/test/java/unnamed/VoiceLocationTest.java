/*
 * Checks that the voice interaction service is reachable through a static instance only between
 * onReady and destroy. Also checks that a suspending helper waits for one location update,
 * returning the first location, returning null when the request fails, and unregistering its
 * listener whenever it ends. The helper runs in a coroutine started on the unconfined dispatcher,
 * so it registers its listener before the await call returns.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.renvaro.app.voice.TcInteractionService;
import kotlinx.coroutines.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class VoiceLocationTest {
    @Test
    public void voiceServiceIsKnownWhileReady() {
        ServiceController<TcInteractionService> service = Robolectric.buildService(TcInteractionService.class).create();
        // onReady publishes the instance, and destroy clears it again.
        service.get().onReady();
        assertSame(service.get(), TcInteractionService.instance);
        service.destroy();
        assertNull(TcInteractionService.instance);
    }

    /**
     * Robolectric's location manager, whose shadow can simulate fixes and list the registered
     * listeners.
     */
    final LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);

    Deferred<Object> await(LocationManager manager) {
        // With the unconfined dispatcher and default start, the body runs on the calling thread
        // until its first suspension. The listener is therefore already registered when the
        // Deferred is returned, which the cancellation test relies on.
        return BuildersKt.async(GlobalScope.INSTANCE, Dispatchers.getUnconfined(), CoroutineStart.DEFAULT,
                (scope, cont) -> LocationUpdateJobKt.awaitLocationUpdate(scope, manager, LocationManager.GPS_PROVIDER, cont));
    }

    @Test
    public void awaitLocationUpdateResumesWithTheFirstLocation() {
        Deferred<Object> fix = await(manager);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-23.5);
        shadowOf(manager).simulateLocation(location);
        // Runs pending main-looper work so that the simulated location is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-23.5, ((Location) fix.getCompleted()).getLatitude(), 0);
        // The listener is removed after the first location.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void awaitLocationUpdateGivesNullWhenTheRequestFails() {
        LocationManager denied = new LocationManager(RuntimeEnvironment.getApplication(), new ILocationManager.Default()) {
            @Override
            public void requestLocationUpdates(String p, long t, float d, LocationListener l, Looper looper) {
                throw new SecurityException("no location permission");
            }
        };
        // A request that throws SecurityException completes the Deferred with null right away,
        // rather than failing it.
        assertNull(await(denied).getCompleted());
    }

    @Test
    public void cancellingRemovesTheListener() {
        Deferred<Object> fix = await(manager);
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());
        // Cancelling the waiting coroutine also unregisters its listener.
        fix.cancel(null);
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }
}
