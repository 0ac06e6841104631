/*
 * Exercises the Home activity under Robolectric, with Peer acting on the backend and the shared
 * preferences holding what Home stores. The helpers build Home with GPS switched off and only the
 * network provider's state varying, and feed it simulated fixes through the shadow location
 * manager. homeAt also waits for the online count to show; MetricsTest uses it to get a Home ready
 * to call. The tests cover start-up with location off, the handling of rough and accurate fixes, a
 * failed count lookup, and the availability toggle with and without a session.
 */
package com.privifen.yipp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.privifen.yipp.services.RegistrationService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {

    /** Home with the network provider on or off, as the phone's location settings say. */
    static Home home(boolean locationOn) {
        return started(locationOn).get();
    }

    static ActivityController<Home> started(boolean locationOn) {
        // The provider states are set on the shadow before setup(), so Home's create, start and
        // resume already see them.
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class);
        ShadowLocationManager locations = shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, locationOn);
        // GPS is always off here, so the network provider alone decides whether location is on.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        return controller.setup();
    }

    static void fix(Home home, Location location) {
        // The location goes to the listeners Home registered with the shadow manager, as if a
        // provider had reported it.
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Home once it has a fix at the given spot and has shown who is online there. */
    static Home homeAt(Location here) throws Exception {
        Home home = home(true);
        fix(home, here);
        // Waiting until numOnline is visible hands callers a Home whose online lookup for this
        // spot has finished.
        await(() -> home.findViewById(R.id.numOnline).getVisibility() == View.VISIBLE);
        return home;
    }

    @Test
    public void startUpSendsTheChatFlagStartsRegistrationAndAsksForLocation() throws Exception {
        Peer.signInApp(app);
        ActivityController<Home> controller = started(false);
        Home home = controller.get();
        // The flag is waited for rather than checked once because it is written asynchronously
        // after start-up.
        await(() -> prefs().getBoolean("updatedChat", false));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationService.class.getName(), service.getComponent().getClassName());
        assertEquals(View.VISIBLE, home.findViewById(R.id.enableBtn).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.callBtn).getVisibility());
        assertEquals("N/A", ((TextView) home.findViewById(R.id.numOnline)).getText().toString());

        // The user turns location on in the settings and comes back: Home now follows the fixes.
        home.findViewById(R.id.enableBtn).performClick();
        // The click itself changes no setting, so the provider is switched on the shadow directly.
        // The pause, stop, restart and resume cycle then lets Home read the new state when it
        // resumes.
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        controller.pause().stop().restart().resume();
        assertEquals(View.VISIBLE, home.findViewById(R.id.callBtn).getVisibility());
        fix(home, place());
        // The title reads 0 Points only once a fix has arrived.
        await(() -> "0 Points".equals(home.getTitle().toString()));
    }

    @Test
    public void accurateFixShowsWhoIsOnlineAndThePointsAndATapRefreshes() throws Exception {
        Peer.signInApp(app);
        Location here = place();
        Peer.signUp().available(here);
        Home home = home(true);
        TextView numOnline = home.findViewById(R.id.numOnline);

        // A fix with 5000 m accuracy is ignored. After a short sleep and draining the main looper,
        // numOnline is still GONE.
        Location rough = place();
        rough.setAccuracy(5000);
        fix(home, rough);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, numOnline.getVisibility());

        // Home asks for a fix at most every 10 minutes.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        // The fix's timestamp is moved up to the clock that was just advanced by 11 minutes, past
        // the 10-minute interval, so Home takes it as a new fix.
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        fix(home, here);
        await(() -> numOnline.getVisibility() == View.VISIBLE);
        assertEquals("1", numOnline.getText().toString());
        assertEquals("0 Points", home.getTitle().toString());

        // A second peer becomes available at the same spot. Tapping the count shows the progress
        // bar and fetches again, so the count goes from 1 to 2.
        Peer.signUp().available(here);
        numOnline.performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.onlineProgressBar).getVisibility());
        await(() -> numOnline.getVisibility() == View.VISIBLE);
        assertEquals("2", numOnline.getText().toString());
    }

    @Test
    public void failedMetaAnswerShowsNotAvailable() throws Exception {
        // No sign-in happens here, so the count lookup fails and both the count and the title fall
        // back to N/A.
        Home home = home(true);
        fix(home, place());
        TextView numOnline = home.findViewById(R.id.numOnline);
        await(() -> numOnline.getVisibility() == View.VISIBLE);
        assertEquals("N/A", numOnline.getText().toString());
        assertEquals("N/A Points", home.getTitle().toString());
    }

    @Test
    public void availabilityToggleStoresTheBackendsAnswer() throws Exception {
        Peer.signInApp(app);
        Home home = home(true);
        // The stored value 1 comes from the backend's answer to the toggle, and no toast means no
        // failure message was shown.
        home.findViewById(R.id.toggleButton).performClick();
        await(() -> prefs().getInt("callAvailability", 0) == 1);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void availabilityToggleWithoutASessionShowsTheFailure() throws Exception {
        Home home = home(true);
        // Without a session the toggle request fails: a toast appears and callAvailability is
        // never written.
        home.findViewById(R.id.toggleButton).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Failed To Change Status, Try Again", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("callAvailability"));
    }
}
