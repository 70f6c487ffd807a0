/*
 * Robolectric tests of the cloud blacklist fetch. Each test switches the feature and consent on,
 * starts a fetch through app start or BlacklistUtils.getBlacklistIfNeed, and waits for the saved
 * cloud list file or for the test server's recorded requests. It then checks the expiry flag, the
 * saved file and the merged list. After each test the static config instance is cleared.
 */
package com.miui.contentextension.setting.whitelist.utils;

import static com.miui.contentextension.AppTest.installLauncherApp;
import static com.miui.contentextension.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.miui.contentextension.App;
import com.miui.contentextension.TestServer;
import com.miui.contentextension.data.common.ContentExtensionConfig;
import com.miui.contentextension.stub.server.ServerStandIn;
import com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil;
import com.miui.contentextension.utils.FileUtils;
import com.miui.contentextension.utils.TaplusSettingUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BlacklistUtilsTest {
    private static final String PATH = "/hot_app/queryTransferBlacklist";

    @Rule
    public TestServer server = new TestServer();

    private final App app = (App) RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so every fetch below starts with Taplus enabled and the CTA switch
     * open.
     */
    @Before
    public void consentGiven() {
        TaplusSettingUtils.putTaplusEnable(app, true);
        CtaAndPrivacyUpdateUtil.setCtaOpen(app, true);
    }

    @After
    public void dropConfig() {
        // The config singleton would keep this application's context for later tests.
        ReflectionHelpers.setStaticField(ContentExtensionConfig.class, "instance", null);
    }

    @Test
    public void appStartFetchesTheCloudListIntoTheBlacklist() throws Exception {
        installLauncherApp(app, "com.example.game");     // in the server's list
        app.onCreate();
        // onCreate returns before the list is saved, so the test polls for the cloud list file
        // before it reads any request.
        waitFor(() -> FileUtils.isFileExist(app, "blacklistFromCloud"));

        // The first request recorded on the blacklist path must be the start-up fetch: it goes to
        // the staging host with isFirst set to "true".
        ServerStandIn.Request request = server.requests(PATH).get(0);
        assertEquals("staging.blacklist.example", request.host);
        assertEquals("true", request.params.get("isFirst"));
        assertFalse(BlacklistUtils.isBlacklistTimeExpired());   // status 0: the server accepted the signature
        // The server's list names the installed launcher app, so it must appear in the list merged
        // from all blacklists and the locally installed apps.
        assertTrue(BlacklistUtils.getBlacklistByAllBlacklistAndLocalInstalled(app).contains("com.example.game"));
    }

    @Test
    public void refusedFailedOrOfflineFetchKeepsTheExpiryAndTheList() throws Exception {
        // First round: HTTP 200 with status 3, a non-zero status unlike the accepted 0. Second
        // round: HTTP 500. Neither may clear the expiry or write the cloud file.
        server.fail(PATH, 200, 3);
        BlacklistUtils.getBlacklistIfNeed(app);
        // Each wait is on the request count, so the second call starts only after the first
        // request has reached the server.
        waitFor(() -> server.requests(PATH).size() >= 1);
        server.fail(PATH, 500, 0);
        BlacklistUtils.getBlacklistIfNeed(app);
        waitFor(() -> server.requests(PATH).size() >= 2);
        assertTrue(BlacklistUtils.isBlacklistTimeExpired());
        assertFalse(FileUtils.isFileExist(app, "blacklistFromCloud"));

        // The count is taken before the network is removed. With no active network the fetch must
        // not reach the server at all, so the count must stay the same.
        int asked = server.requests(PATH).size();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BlacklistUtils.getBlacklistIfNeed(app);
        assertEquals(asked, server.requests(PATH).size());
    }
}
