/*
 * Schedules and runs background sync through the Android JobScheduler. schedule registers a job
 * that needs charging and a chosen network. When the autouploadInstantly preference is set, it
 * also registers an instant job fired by media store image changes, and by video changes if those
 * are enabled. When either job runs, onStartJob rechecks charging and Wi-Fi, posts a sync
 * notification and hands the work to SyncService through an intent flagged instantupload or
 * schedule. Both scheduling and running read the default shared preferences, so changed settings
 * need reschedule to reach the job constraints.
 */
package com.bravazo.gfolio;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import androidx.annotation.RequiresApi;

import com.bravazo.gfolio.operations.SmugMug;

@RequiresApi(api = Build.VERSION_CODES.N)
public class SyncServiceJob extends JobService {

    /**
     * Job ids shared by schedule, getPendingJob and onStartJob; onStartJob tells the instant job
     * apart only by JOB_INSTANT_ID.
     */
    static final int JOB_ID = 100;
    static final int JOB_INSTANT_ID = 101;

    /**
     * cancelAll drops every job this app has with the scheduler, not only these two ids, and
     * schedule then rebuilds them from the current preferences.
     */
    public static void reschedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancelAll();
        schedule(context);
    }

    public static void schedule(Context context) {

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(SyncServiceJob.JOB_ID);

        // Only JOB_ID is looked up, so while that job is pending this call schedules nothing,
        // including the instant job.
        if (job == null) {

            JobInfo.Builder builder;

            // periodic sync job, only while charging
            builder = new JobInfo.Builder(SyncServiceJob.JOB_ID, new ComponentName("com.bravazo.gfolio", SyncServiceJob.class.getName()));
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // The "wifi" preference, true by default, limits the job to unmetered networks; when
            // it is false, any non-roaming network is allowed.
            if (settings.getBoolean("wifi", true))
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
            else
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING);
            builder.setRequiresCharging(true);
            // The job may not run until at least 80000 ms, that is 80 seconds, after scheduling.
            builder.setMinimumLatency(80000L);
            scheduler.schedule(builder.build());

            // The instant job is added only when autouploadInstantly is true; it defaults to
            // false.
            if (settings.getBoolean("autouploadInstantly", false)) {
                // instant upload job, triggered by media store changes
                builder = new JobInfo.Builder(JOB_INSTANT_ID, new ComponentName("com.bravazo.gfolio", SyncServiceJob.class.getName()));
                // The instant job's network rule comes from its own instantuploadWIFI preference,
                // also true by default.
                if (settings.getBoolean("instantuploadWIFI", true))
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
                else
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING);
                // An 8000 ms minimum delay, 8 seconds, before the instant job may run after a
                // trigger.
                builder.setMinimumLatency(8000L);
                // FLAG_NOTIFY_FOR_DESCENDANTS makes a change to any item under the external images
                // URI fire the job, not only a change to the collection URI itself.
                builder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
                if (settings.getBoolean("autouploadvideos", false))
                    builder.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
                scheduler.schedule(builder.build());
            }
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        SmugMug.log("SyncServiceJob onStartJob " + params.getJobId());
        // Registering a null receiver returns the last sticky battery broadcast without
        // subscribing, so nothing needs to be unregistered.
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent != null) {
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // EXTRA_PLUGGED is 0 on battery. The instant job has no charging constraint, so this
            // check also holds it back until the device is plugged in.
            if (plugged <= 0) {
                SmugMug.log("SyncServiceJob onStartJob, exiting because device is not charging");
                jobFinished(params, true);
                return true;
            }
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The instant job checks instantuploadWIFI and the other job checks wifi, both defaulting
        // to true. In either case, without Wi-Fi as reported by SDKHelper.isWIFI nothing starts.
        // Otherwise sync starts if synchronize (default true) or autoupload (default false) is
        // set.
        if (settings.getBoolean(params.getJobId() == JOB_INSTANT_ID ? "instantuploadWIFI" : "wifi", true) && !SDKHelper.isWIFI(this)) {
            SmugMug.log("SyncServiceJob onStartJob, exiting because device is not on wifi");
        } else if (settings.getBoolean("synchronize", true) || settings.getBoolean("autoupload", false)){
            SyncService.updateSyncNotification(SyncServiceJob.this, "Synchronizing with website. This can take a very long time.");
            try {
                // Pauses one second after posting the notification and before starting
                // SyncService.
                Thread.sleep(1000);
                Intent i = new Intent();
                i.setClass(SyncServiceJob.this, SyncService.class);
                if (params.getJobId() == JOB_INSTANT_ID)
                    i.putExtra("instantupload", true);
                else
                    i.putExtra("schedule", true);
                startService(i);
            } catch (Throwable t) {
                // Any failure, including an interrupted sleep or a refused startService, is logged
                // and the foreground service is stopped.
                SmugMug.log("", t);
                ForegroundService.stopService();
            }
        }

        // Every path calls jobFinished with true, asking the scheduler to reschedule the job; the
        // sync work itself goes on in SyncService after the job reports done.
        jobFinished(params, true);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        SmugMug.log("SyncServiceJob onStopJob");
        // Returning true asks the scheduler to reschedule the job when the system stops it early.
        return true;
    }
}
