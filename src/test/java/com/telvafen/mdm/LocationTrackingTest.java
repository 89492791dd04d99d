/*
 * Feeds one GPS fix to the shadow LocationManager while the agent set up by AgentJobsTest runs. It
 * then steps the host until the agent's status data holds a location with the same latitude. The
 * fix is stamped with the current time.
 */
package com.telvafen.mdm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.telvafen.mdm.status.AgentState;

import org.junit.Test;

/** While the agent runs, the GPS updates it asked for reach its next client info. */
public class LocationTrackingTest extends AgentJobsTest {

    @Test
    public void aGpsFixBecomesTheReportedLocation() throws Exception {
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.37);
        fix.setLongitude(4.89);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        assertTrue(host.runUntil(() -> {
            Location reported = (Location) AgentState.instance.statusData.location.peekValue();
            // The latitude is compared with == against the literal set above, so any change on the
            // way fails the test.
            return reported != null && reported.getLatitude() == 52.37;
        }, 10000));
    }
}
