/*
 * Checks two read-only bridge answers and one pushed event: owner test features, which are always
 * refused here, and the network and memory state the app reports. Memory comes from
 * ActivityManager through Robolectric's shadow and network state from ConnectivityManager. Network
 * changes reach the page through the NetworkCallback the activity registered, and a
 * mirel-network-state event is pushed only when the reported state actually changes.
 */
package com.quasavex.rhino.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.billing.NativeBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** J24 owner test features, J25 device and network info. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Viewer.PageScripts.class)
public class DeviceInfoTest {
    /**
     * Page event name carrying each pushed network state.
     */
    private static final String NETWORK = "mirel-network-state";

    @Test
    public void ownerTestFeaturesAreAlwaysDenied() throws Exception {
        MainActivity activity = Viewer.start();
        NativeBridge bridge = Viewer.bridge(activity);
        // Two rounds, the second after consent, because consent changes where the access state
        // comes from but must not change the refusal.
        for (int round = 0; round < 2; round++) {
            JSONObject access = new JSONObject(bridge.getOwnerTestAccessJson());
            assertFalse(access.getBoolean("ok"));
            assertFalse(access.getBoolean("allowed"));
            assertEquals("not_owner_test_build", access.getString("code"));
            // A refused answer lists no feature ids.
            assertEquals(0, access.getJSONArray("featureIds").length());

            JSONObject known = new JSONObject(bridge.authorizeOwnerTestFeature("brep-join"));
            assertFalse(known.getBoolean("allowed"));
            assertEquals("not_owner_test_build", known.getString("code"));
            assertEquals("brep-join", known.getString("featureId"));
            // A feature id that fails validation is echoed back as an empty string rather than as
            // given.
            JSONObject unknown = new JSONObject(bridge.authorizeOwnerTestFeature("<img src=x>"));
            assertFalse(unknown.getBoolean("allowed"));
            assertEquals("", unknown.getString("featureId"));
            // The same answers once consent is given (accessState then comes from updateAccessState).
            Viewer.consent(activity);
        }
    }

    @Test
    public void networkAndMemoryStateAndNetworkChangesPushed() throws Exception {
        MainActivity activity = Viewer.start();
        NativeBridge bridge = Viewer.bridge(activity);
        Viewer.online(activity);
        JSONObject network = new JSONObject(bridge.getNetworkStateJson());
        assertTrue(network.getBoolean("ok"));
        assertTrue(network.getBoolean("online"));
        assertTrue(network.getBoolean("validated"));
        assertEquals("wifi", network.getString("type"));

        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 4_000_000_000L;
        info.availMem = 1_500_000_000L;
        info.threshold = 200_000_000L;
        info.lowMemory = true;
        // The shadow returns this MemoryInfo, and each of its fields must appear unchanged under
        // the byte-named JSON keys.
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        JSONObject memory = new JSONObject(bridge.getDeviceMemoryInfoJson());
        assertTrue(memory.getBoolean("ok"));
        assertEquals(4_000_000_000L, memory.getLong("totalBytes"));
        assertEquals(1_500_000_000L, memory.getLong("availableBytes"));
        assertEquals(200_000_000L, memory.getLong("thresholdBytes"));
        assertTrue(memory.getBoolean("lowMemory"));

        // The callback ConnectivityManager holds for the default network.
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // Takes the first registered callback, so the test relies on the activity registering
        // exactly one.
        ConnectivityManager.NetworkCallback callback =
                shadowOf(manager).getNetworkCallbacks().iterator().next();
        Network active = manager.getActiveNetwork();
        Viewer.pageReady(activity);
        // Counts the events already pushed, including the wifi state sent once the page was ready,
        // so the change below is measured against that count.
        int pushed = Viewer.events(NETWORK).size();
        assertEquals("wifi", Viewer.lastEvent(NETWORK).getString("type"));

        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cellular).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Updates the shadow first so the manager reports cellular for the same network when the
        // callback fires.
        shadowOf(manager).setNetworkCapabilities(active, cellular);
        callback.onCapabilitiesChanged(active, cellular);
        Viewer.idle();
        assertEquals(pushed + 1, Viewer.events(NETWORK).size());
        JSONObject change = Viewer.lastEvent(NETWORK);
        assertEquals("cellular", change.getString("type"));
        assertTrue(change.getBoolean("online"));
        // Cellular without NET_CAPABILITY_VALIDATED is reported online but not validated.
        assertFalse(change.getBoolean("validated"));

        // The same state again is not pushed a second time.
        callback.onCapabilitiesChanged(active, cellular);
        Viewer.idle();
        // The repeated callback leaves the count at one above the baseline.
        assertEquals(pushed + 1, Viewer.events(NETWORK).size());
    }
}
