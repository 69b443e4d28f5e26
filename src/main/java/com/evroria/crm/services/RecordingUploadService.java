/*
 * Each start command triggers one RecordingQueue.flush and the service stops at once, so it never
 * stays running.
 */
package com.evroria.crm.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.evroria.crm.data.PrefsManager;
import com.evroria.crm.utils.RecordingQueue;

/**
 * Uploads the call recordings waiting in RecordingQueue, then stops. Started on every app
 * resume while signed in; the heartbeat and the post-call page flush the queue in between.
 */
public class RecordingUploadService extends Service {

    public static void startIfLoggedIn(Context ctx) {
        // A signed-out start does nothing, so no upload is attempted without a session.
        if (!PrefsManager.getInstance(ctx).isLoggedIn()) return;
        ctx.startService(new Intent(ctx, RecordingUploadService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The queue uploads on its own worker thread, one run at a time.
        RecordingQueue.flush(getApplicationContext());
        // stopSelf(startId) ends the service only if no newer start has arrived since.
        // START_NOT_STICKY means a killed service is not restarted.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
