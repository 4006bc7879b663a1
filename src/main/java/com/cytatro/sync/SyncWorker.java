/*
 * Runs one sync pass of reminders with the signed-in account and schedules that work through
 * WorkManager. A pass reads the "force" input flag, checks for an account and whether syncing is
 * allowed, and on a first sync for the account clears local sync state before SyncHandler runs.
 * Progress goes out as broadcasts with status 1 (started), 2 (finished) or 3 (failed). Without an
 * account it only prepares the sync preview, and without permission a forced run opens the upgrade
 * screen. SyncScheduler enqueues a forced one-time run and a unique periodic run; only the
 * one-time run carries "force".
 */
package com.cytatro.sync;

import android.accounts.AuthenticatorException;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.core.db.ReminderDaoImpl;
import app.core.sync.SyncHandler;
import app.core.util.AccountUtils;
import app.core.util.NotificationHelper;
import app.core.util.Prefs;

import com.cytatro.io.HandlerException;
import com.cytatro.io.model.User;
import com.cytatro.room.ReminderDatabase;
import com.cytatro.service.AlarmService;
import com.cytatro.ux.settings.GoProActivity;
import com.cytatro.ux.sync.SyncPreviewActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import k.e0.f;
import k.e0.h;
import k.e0.n_2;
import k.e0.o_2;
import k.e0.q;
import k.e0.v;
import k.e0.y.l_2;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SyncWorker extends Worker {

  public static final String periodicWorkName;
  /**
   * Kotlin-style companion holding the scheduling helpers; the marker argument is unused.
   */
  public static final SyncWorker.SyncScheduler Companion = new SyncWorker.SyncScheduler((DefaultConstructorMarker) null);

  public SyncWorker(Context context, WorkerParameters params) {
    super(context, params);

  }

  @Override
  public ListenableWorker.a h() {
    ListenableWorker.a localA = null;
    boolean force = false;
    ReminderDatabase.Companion database = ReminderDatabase.Companion;
    // Periodic runs are enqueued without input data, so force is false for them and true only for
    // runs from enqueueOneTime.
    Object forceValue = this.f_3.b.a.get("force");
    if ((forceValue instanceof Boolean)) {
      force = ((Boolean) forceValue).booleanValue();
    }
    if (force) {
      Context appContext = this.e_3;
      Notification notification = NotificationHelper.createSyncNotification(appContext);
      c(new h(2, notification));
    }
    Context appContext = this.e_3;
    AccountUtils au = new AccountUtils(appContext);
    Context appContext1 = this.e_3;
    Prefs.PrefsWrapper pw = new Prefs.PrefsWrapper(appContext1);

    try {
      // The getUser call on the next line is not guarded, so an AuthenticatorException there falls
      // through to the outer handler and broadcasts status 3.
      if (au.hasAccount()) {
        User user = au.getUser();
        String lastUserEmail = au.getAccountName();
        // Sync is allowed for pro users, privileged users, or when the user can't be read
        boolean syncAllowed;
        // If the user can't be read here, syncing is allowed rather than blocked.
        if (au.hasAccount()) {
          try {
            User localUser = au.getUser();
            syncAllowed = pw.isPro() || localUser.isPrivileged();
          } catch (AuthenticatorException error) {
            syncAllowed = true;
          }
        } else {
          syncAllowed = true;
        }
        if (syncAllowed) {
          // First sync of this account: reset sync times and drop data left by another account
          if (au.accountManager.getUserData(au.getAccount(), "synced_atleast_once_r8") == null) {
            ((ReminderDaoImpl) database
                    .getInstance(appContext)
                    .reminderDao()).updateSyncTime(0L);
            // The stored email defaults to the current user's email, so with no stored value
            // nothing is deleted; local reminders are wiped only when a different email was
            // stored.
            if (!Objects.equals(user.getEmail(), pw.sharedPreferences.getString("last_account_email", user.getEmail()))) {
              ((ReminderDaoImpl) database
                      .getInstance(appContext)
                      .reminderDao())
                      .deleteAll();
            }
          }

          Context appContext2 = this.e_3;
          // Status 1 is sent before any database work so listeners see the start even if the sync
          // then throws.
          Intent statusIntent = new Intent("com.cytatro.pro.action_sync_status_change");
          statusIntent.putExtra("extra_status", 1);
          appContext2.sendBroadcast(statusIntent);
          ((ReminderDaoImpl) database
                  .getInstance(appContext2)
                  .reminderDao()).updateSyncTimeByStatus("DISMISSED", 0L);
          new SyncHandler(appContext2, user, lastUserEmail, au).sync();
          // The flag and the email are saved only after sync returns, so a thrown exception leaves
          // the next run treating this as a first sync again.
          au.accountManager.setUserData(au.getAccount(), "synced_atleast_once_r8", "1");
          pw.putString("last_account_email", user.getEmail());
          if (force) {
            AlarmService.Companion alarms = AlarmService.Companion;
            // mask 6 leaves both boolean arguments at their default values
            AlarmService.Companion.scheduleWithDefaults(alarms, appContext2, false, false, 6);
          } else {
            AlarmService.Companion alarms = AlarmService.Companion;
            // Unforced runs pass both boolean arguments explicitly as false.
            alarms.schedule(appContext2, false, false);
          }

          // Status 2 is sent only on the success path; the catch blocks send status 3 instead.
          statusIntent = new Intent("com.cytatro.pro.action_sync_status_change");
          statusIntent.putExtra("extra_status", 2);
          appContext2.sendBroadcast(statusIntent);
          localA = new ListenableWorker.a.c_2();
          return localA;
        } else {
          if (force) {
            // Only a forced run opens the upgrade screen; either way the result is c_2, so the
            // work is not treated as failed.
            GoProActivity.start(this.e_3, 8);
          }
          localA = new ListenableWorker.a.c_2();
          return localA;
        }
      }
      else {
        SyncPreviewActivity.Companion previewHelper = SyncPreviewActivity.Companion;
        Context appContext2 = this.e_3;
        // Preloads the preview animation
        c.b.a.h.c(appContext2, "data1.json", "asset_data1.json");
        // The preview screen opens only for a forced run; a periodic run without an account just
        // does the preloading.
        if (force) {
          Context appContext3 = this.e_3;
          previewHelper.start(appContext3, true);
        }
        localA = new ListenableWorker.a.c_2();
        return localA;
      }
    } catch (AuthenticatorException error) {
      Context appContext2 = this.e_3;
      String message = error.getMessage();
      Intent statusIntent = new Intent("com.cytatro.pro.action_sync_status_change");
      statusIntent.putExtra("extra_status", 3);
      if (message != null) {
        statusIntent.putExtra("android.intent.extra.BUG_REPORT", message);
      }
      appContext2.sendBroadcast(statusIntent);
      localA = new ListenableWorker.a.a_2();
      return localA;
    } catch (HandlerException error) {
      Context appContext2 = this.e_3;
      String message = error.getMessage();
      Intent statusIntent = new Intent("com.cytatro.pro.action_sync_status_change");
      statusIntent.putExtra("extra_status", 3);
      if (message != null) {
        statusIntent.putExtra("android.intent.extra.BUG_REPORT", message);
      }
      appContext2.sendBroadcast(statusIntent);
      // Same broadcast as the AuthenticatorException case, but the result is b instead of a_2.
      localA = new ListenableWorker.a.b();
      return localA;
    }
  }

  static {
    String simpleName = SyncWorker.class.getSimpleName();
    periodicWorkName = (simpleName) + "-periodic-1";
  }

  public static final class SyncScheduler {
    public SyncScheduler(DefaultConstructorMarker marker) {
    }

    /**
     * Network-connected and c set to true are the constraints; the request is enqueued as unique
     * periodic work, and existingWorkPolicy decides what happens to a run already queued under the
     * same name.
     */
    public final void schedulePeriodic(Context context, f existingWorkPolicy) {
      k.e0.c_2.a builder = new k.e0.c_2.a();
      builder.b = n_2.CONNECTED;
      builder.c = true;
      k.e0.c_2 cst = new k.e0.c_2(builder);

      // Passes 90 and 15, both in minutes, to the periodic request builder.
      v.a requestBuilder = new q.a(SyncWorker.class, 90L, TimeUnit.MINUTES, 15L, TimeUnit.MINUTES);
      requestBuilder.b.j = cst;
      v req = requestBuilder.a();

      l_2.c(context.getApplicationContext()).b(SyncWorker.periodicWorkName, existingWorkPolicy, (q) req);
    }

    public final void enqueueOneTime(Context context) {
      // The only place "force" is set, which drives the notification, alarm and upgrade-screen
      // branches in h.
      Map localMap = new HashMap();
      localMap.put("force", Boolean.TRUE);
      k.e0.e data = new k.e0.e(localMap);
      k.e0.e.b(data);

      v.a requestBuilder = new o_2.a(SyncWorker.class);
      requestBuilder.b.e_3 = data;
      v req = requestBuilder.a();

      k.e0.u workManager = l_2.c(context
              .getApplicationContext());
      // Enqueued under the unique name "SyncWorker" with REPLACE, so a pending forced run is
      // replaced by the new one.
      workManager.a("SyncWorker", k.e0.g.REPLACE, (o_2) req);
      // Every forced sync also re-enqueues the periodic work with REPLACE, replacing any already
      // scheduled periodic run.
      this.schedulePeriodic(context, f.REPLACE);
    }
  }
}
