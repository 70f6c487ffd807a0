/*
 * Checks that the networking manager recovers after losing its bound service. The first
 * trusted-device query binds once to an in-process service. Once that connection is reported lost,
 * the next query still returns the device, and the stale connection has been unbound.
 */
package com.xiaomi.continuity.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import com.xiaomi.continuity.networking.service.NetworkingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkingManagerTest {

    @Test
    public void aLostServiceIsUnboundWhenTheNextCallBindsItAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // As on a phone: unbinding reports no disconnect.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        NetworkingService service = new NetworkingService();
        service.addTrustedDevice(new TrustedDeviceInfo("peer", "Pad", 2));
        ComponentName name = new ComponentName("com.xiaomi.mi_connect_service",
                "com.xiaomi.continuity.networking.service.NetworkingService");
        // Robolectric hands this binder to any bindService call whose intent matches this one, so
        // the manager reaches the in-process service with no system app present.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setPackage(name.getPackageName()).setComponent(name), name, service);
        // Connections bound before the manager exists are snapshotted and subtracted below, so the
        // count only sees the manager's own binding.
        List<ServiceConnection> before = new ArrayList<>(shadowOf(app).getBoundServiceConnections());

        NetworkingManager networking = NetworkingManager.getInstance(app);
        assertEquals(1, networking.getTrustedDeviceList().size());
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        bound.removeAll(before);
        assertEquals(1, bound.size());

        // The system loses the networking service; the next call binds it again.
        bound.get(0).onServiceDisconnected(name);
        // Getting the device again shows the manager bound anew rather than keep using the dropped
        // connection.
        assertEquals(1, networking.getTrustedDeviceList().size());
        // The dropped connection must have been released, not left in place alongside the new
        // binding.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(bound.get(0)));
    }
}
