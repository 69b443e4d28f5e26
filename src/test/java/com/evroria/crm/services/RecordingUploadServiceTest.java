/*
 * Checks that RecordingUploadService is not started while signed out. Once signed in, it must
 * upload a queued recording to the back end as Base64 JSON and then stop itself.
 */
package com.evroria.crm.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evroria.crm.testing.StandIn;
import com.evroria.crm.utils.RecordingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RecordingUploadServiceTest {

    @Test
    public void startUploadsTheQueuedRecordingsOnlyWhenSignedIn() throws Exception {
        StandIn s = StandIn.start();
        try {
            Application app = (Application) StandIn.app();
            RecordingUploadService.startIfLoggedIn(app);
            // There is no session yet, so startIfLoggedIn must start nothing.
            assertNull(shadowOf(app).getNextStartedService());

            s.signIn(StandIn.AGENT, StandIn.AGENT_PASSWORD);
            File f = new File(app.getFilesDir(), "call-77.m4a");
            // Four known bytes. The expected audio_base64 value below is their Base64 form.
            Files.write(f.toPath(), new byte[]{1, 2, 3, 4});
            // Ties the file to call id call-77, which becomes the path segment of the upload POST.
            RecordingQueue.attachCall(app, f, "call-77", "9876543210");

            RecordingUploadService.startIfLoggedIn(app);
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(RecordingUploadService.class.getName(), started.getComponent().getClassName());
            ServiceController<RecordingUploadService> c =
                    Robolectric.buildService(RecordingUploadService.class, started).create().startCommand(0, 1);
            // waitFor pumps the looper until the upload request reaches the server.
            assertTrue(StandIn.waitFor(() -> s.last("POST", "/mobile/calls/call-77/recording") != null));
            assertTrue(s.last("POST", "/mobile/calls/call-77/recording").body.contains("\"audio_base64\":\"AQIDBA==\""));
            // The service must call stopSelf once the queue has been sent.
            assertTrue(shadowOf(c.get()).isStoppedBySelf());
        } finally {
            s.stop();
        }
    }
}
