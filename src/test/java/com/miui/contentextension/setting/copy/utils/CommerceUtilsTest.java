/*
 * Checks that copy rules fetched from the server replace the rules bundled in assets once consent
 * and the clipboard feature are on. The TestServer rule records requests, and the test waits for
 * the rules_from_cloud file before reading the rules again.
 */
package com.miui.contentextension.setting.copy.utils;

import static com.miui.contentextension.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.miui.contentextension.TestServer;
import com.miui.contentextension.stub.server.ServerStandIn;
import com.miui.contentextension.utils.CtaAndPrivacyUpdateUtil;
import com.miui.contentextension.utils.FileUtils;
import com.miui.contentextension.utils.TaplusSettingUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommerceUtilsTest {
    @Rule
    public TestServer server = new TestServer();

    @Test
    public void rulesFromTheServerReplaceTheAssetRules() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TaplusSettingUtils.setClipboardSettings(app, true);
        CtaAndPrivacyUpdateUtil.setCtaOpen(app, true);
        // Before any fetch, exactly one rule comes from assets.
        List<String> assetRules = CommerceUtils.getCommerceRulesFromCloudOrAssets(app);
        assertEquals(1, assetRules.size());

        CommerceUtils.getCommerceRulesIfNeed(app);
        // The fetch runs asynchronously, and the cloud rules file appearing marks it done.
        waitFor(() -> FileUtils.isFileExist(app, "rules_from_cloud"));

        // The first request to the rules path must be a POST sent to the staging host.
        ServerStandIn.Request request = server.requests("/api/passage/copy/rules").get(0);
        assertEquals("POST", request.method);
        assertEquals("staging-middle.host.example", request.host);
        List<String> rules = CommerceUtils.getCommerceRulesFromCloudOrAssets(app);
        // After the fetch, two rules come back with the first still equal to the asset rule, and
        // the fetch time counts as not expired.
        assertEquals(2, rules.size());
        assertEquals(assetRules.get(0), rules.get(0));
        assertFalse(CommerceUtils.isRulesTimeExpired());
    }
}
