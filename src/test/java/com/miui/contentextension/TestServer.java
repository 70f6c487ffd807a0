package com.miui.contentextension;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Looper;
import android.provider.Settings;

import com.miui.contentextension.data.http.HostConfig;
import com.miui.contentextension.stub.server.ServerStandIn;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * `@Rule public TestServer server = new TestServer();` starts the server stand-in, points the JVM proxy at it and
 * turns on the app's staging setting. HostConfig reads that setting once, so the rule must be in place before any
 * code of the test class loads HostConfig.
 */
public class TestServer extends ExternalResource {
    @Override
    protected void before() throws Throwable {
        int port = ServerStandIn.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putInt(resolver, "key_dev_developer_mode_v1", 1);
        Settings.System.putInt(resolver, "key_dev_server_staging_v1", 1);
        ServerStandIn.clear();
        assertTrue("HostConfig was loaded before the staging setting was on", HostConfig.IS_STAGING);
    }

    /** The requests the server handled for this path, oldest first. */
    public List<ServerStandIn.Request> requests(String path) {
        List<ServerStandIn.Request> found = new ArrayList<>();
        for (ServerStandIn.Request request : ServerStandIn.requests()) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /** From now on requests to path get this HTTP status, or with 200 this non-zero code. */
    public void fail(String path, int httpStatus, int code) {
        ServerStandIn.fail(path, httpStatus, code);
    }

    /**
     * Idles the main looper until the condition holds (at most twenty seconds), then a little longer, so that the
     * replies' callbacks have run.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
