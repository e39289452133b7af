/*
 * Runs a persisted daily job that snapshots the local store into the device vault. schedule
 * registers job 453001 with a 24-hour period. onStartJob works on its own thread while holding the
 * DeviceVault class lock, and asks for a retry when the snapshot throws.
 */
package com.valneto.lite.lab;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

public final class BackupJob extends JobService {
  public static void schedule(final Context context) {
    ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(
        new JobInfo.Builder(453001, new ComponentName(context, BackupJob.class))
            .setPeriodic(24L * 60L * 60L * 1000L)
            .setPersisted(true)
            .build());
  }

  /**
   * Returning true keeps the job running until jobFinished, which the finally block always calls.
   */
  @Override public boolean onStartJob(final JobParameters parameters) {
    new Thread(() -> {
      LocalStore store = new LocalStore(this);
      boolean retry = false;
      try {
        synchronized (DeviceVault.class) {
          SharedPreferences preferences = getSharedPreferences("lite-private", MODE_PRIVATE);
          // A pending workspace switch skips the snapshot, and the skip counts as success, so no
          // retry is requested.
          if (!preferences.contains("workspace-switch-pending")) {
            new DeviceVault(this).snapshot(store.read(), true);
          }
        }
      } catch (final Exception ignored) {
        // A failed backup is handed back to the scheduler to be retried.
        retry = true;
      } finally {
        store.close();
        jobFinished(parameters, retry);
      }
    }, "LiteDailyBackup").start();
    return true;
  }

  /**
   * Asks the scheduler to reschedule; the worker thread is not interrupted.
   */
  @Override public boolean onStopJob(final JobParameters parameters) {
    return true;
  }
}
