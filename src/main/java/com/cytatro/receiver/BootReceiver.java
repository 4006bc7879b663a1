/*
 * On each broadcast it receives, enqueues a one-shot background job that, after a delay, calls
 * AlarmService to send an alarm with both flags false. WorkManager later creates the nested worker
 * itself, passing its context and parameters.
 */
package com.cytatro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.cytatro.service.AlarmService;

import java.util.concurrent.TimeUnit;

/**
 * Schedules a {@link BootWorker} to run two minutes after the broadcast is received.
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The delay is a minimum, not an exact time; onReceive returns at once without waiting.
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(BootWorker.class)
                .setInitialDelay(2, TimeUnit.MINUTES)
                .build();
        WorkManagerImpl.getInstance(context)
                .enqueue(workRequest);
    }

    /**
     * Stays public static with this constructor shape so WorkManager's default factory can build
     * it by reflection.
     */
    public static final class BootWorker extends Worker {
        public final Context context;

        public BootWorker(Context context, WorkerParameters params) {
            super(context, params);
            this.context = context;
        }

        @Override
        public ListenableWorker.Result doWork() {
            AlarmService.Companion.sendAlarm(context, false, false);
            // Success is returned whatever sendAlarm does, so WorkManager never retries this job.
            return Result.success();
        }
    }
}
