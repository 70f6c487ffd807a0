/*
 * Checks that the common config update sends a GET to the test server and stores the reply's
 * values and intervals. It also checks that refused or failed replies store nothing. Before each
 * test the preference store is emptied and initialised again with the current application, because
 * each test gets a new application while the static field would keep the first. Results are
 * awaited with TestServer.waitFor polling until their effect shows.
 */
package com.miui.contentextension.data.cms;

import static com.miui.contentextension.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miui.contentextension.TestServer;
import com.miui.contentextension.stub.server.ServerStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConfigDataManagerTest {
    private static final String PATH = "/api/config/commonConfig";

    @Rule
    public TestServer server = new TestServer();

    @Before
    public void freshStore() {
        // The store keeps the first application's preferences for the whole process.
        ReflectionHelpers.setStaticField(ConfigDataKVPref.class, "sPrefs", null);
        ConfigDataKVPref.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void updateStoresTheServersValuesAndIntervals() throws Exception {
        ConfigDataManager.getInstance().tryToUpdateConfig();
        // A non-empty stored hash marks that the reply has been saved.
        waitFor(() -> !ConfigDataKVPref.getPrefFileHash().isEmpty());

        ServerStandIn.Request request = server.requests(PATH).get(0);
        assertEquals("GET", request.method);
        assertEquals("staging.cms.host.example", request.host);
        // No hash is stored before the first update, so the request sends an empty one.
        assertEquals("", request.params.get("hash"));
        assertFalse(ConfigDataKVPref.isSearchWithQsbClient());
        assertEquals(50, ConfigDataKVPref.getCardExposePercent());
        assertEquals(1000L, ConfigDataKVPref.getCardExposeStayTime());
        // Intervals are read back in milliseconds: 60 minutes for wifi, 480 minutes for 2g.
        assertEquals(60 * 60000L, ConfigDataKVPref.getTimeInternal("wifi"));
        assertEquals(480 * 60000L, ConfigDataKVPref.getTimeInternal("2g"));
        assertTrue(ConfigDataKVPref.getLastUpdateTime() > 0);
    }

    @Test
    public void refusedOrFailedRepliesStoreNothingAndTheNextCallAsksAgain() throws Exception {
        // First a 200 reply carrying the error code 40001, then a 503. After both, the hash, the
        // update time and the flag must still be at their defaults.
        server.fail(PATH, 200, 40001);
        ConfigDataManager.getInstance().tryToUpdateConfig();
        waitFor(() -> server.requests(PATH).size() == 1);
        server.fail(PATH, 503, 0);
        ConfigDataManager.getInstance().tryToUpdateConfig();
        // Each call sends a new request, because the failed first reply stored nothing to hold the
        // second back.
        waitFor(() -> server.requests(PATH).size() == 2);

        assertEquals("", ConfigDataKVPref.getPrefFileHash());
        assertEquals(0L, ConfigDataKVPref.getLastUpdateTime());
        // true is the flag's default, which the successful reply in the other test turns to false.
        assertTrue(ConfigDataKVPref.isSearchWithQsbClient());
    }
}
