/*
 * Runs the cloud sync job the way the scheduler would. runScheduledJob schedules it through
 * ContentExtensionConfig, takes the pending job with id 20002000, builds the service and calls
 * onStartJob with the job's extras. Online, the job must POST to the app config endpoint and store
 * the sync time and the preload list. The page rules it brings must change what getConfigWithUser
 * returns. Offline, it must send nothing and still report the job finished.
 */
package com.miui.contentextension.services;

import static com.miui.contentextension.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncJobServiceTest {
    private static final String READER = "com.example.reader";

    @Rule
    public TestServer server = new TestServer();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void consentGiven() {
        // The config singleton keeps the first application's context for the whole process.
        ReflectionHelpers.setStaticField(ContentExtensionConfig.class, "instance", null);
        // Taplus enabled and the CTA open are set for every test before the job runs.
        TaplusSettingUtils.putTaplusEnable(app, true);
        CtaAndPrivacyUpdateUtil.setCtaOpen(app, true);
    }

    @After
    public void dropConfig() {
        // Cleared after each test as well, so no later test class finds this test's application in
        // the singleton.
        ReflectionHelpers.setStaticField(ContentExtensionConfig.class, "instance", null);
    }

    /** Schedules the sync as the app does and runs the job the scheduler holds. */
    private CloudSyncJobService runScheduledJob() {
        ContentExtensionConfig.scheduleJob(app);
        // The job is looked up under id 20002000; with any other id getPendingJob returns null and
        // the next line fails.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(20002000);
        assertEquals(CloudSyncJobService.class.getName(), job.getService().getClassName());
        CloudSyncJobService service = Robolectric.setupService(CloudSyncJobService.class);
        // onStartJob returning true means the work goes on after it returns, so callers wait for
        // the shadow to report the job finished.
        assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null)));
        return service;
    }

    @Test
    public void syncStoresTheServersPageRulesAndObeysThem() throws Exception {
        ContentExtensionConfig config = ContentExtensionConfig.getInstance(app);
        Point top = new Point(10, 10);
        // Before the sync, this activity of the reader package gets "normal".
        assertEquals("normal", config.getConfigWithUser(app, READER, READER + ".Other", top));

        CloudSyncJobService service = runScheduledJob();
        waitFor(() -> shadowOf(service).getIsJobFinished());

        ServerStandIn.Request request = server.requests("/api/config/appConfig").get(0);
        assertEquals("POST", request.method);
        assertEquals("staging-newcms.host.example", request.host);
        // The JSON body must carry _enc set to 0.
        assertTrue(request.body.contains("\"_enc\":0"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("pref_last_sync_time", 0) > 0);
        assertTrue(FileUtils.getListFromFile(app, "preloadConfig").toString().contains(READER));
        // After the sync the same activity becomes "forbidden" while ReadActivity stays "normal",
        // so the stored rule tells activities of one package apart.
        assertEquals("forbidden", config.getConfigWithUser(app, READER, READER + ".Other", top));
        assertEquals("normal", config.getConfigWithUser(app, READER, READER + ".ReadActivity", top));
    }

    @Test
    public void offlineRunAsksNothingAndStillFinishes() throws Exception {
        // Null active network info makes the device look offline to the job.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        CloudSyncJobService service = runScheduledJob();
        waitFor(() -> shadowOf(service).getIsJobFinished());

        assertTrue(server.requests("/api/config/appConfig").isEmpty());
        // No sync time is stored when nothing was fetched.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("pref_last_sync_time", 0));
    }
}
