/*
 * Runs a background check of the app's signing signature and reports one of two results. It reads
 * a "force" flag from the work input and a "v" flag from shared preferences, and posts a sync
 * notification first when forced and "v" is unset. It then builds a fingerprint of the first
 * signing signature and a hash that mixes it with the current time, and passes both to SigChecker.
 * The "v" and "vt" preferences are the state shared with SigChecker across runs.
 */
package com.cytatro.sync;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.core.sync.SigChecker;
import app.core.util.HashUtils;
import app.core.util.NotificationHelper;
import app.core.util.Prefs;

import k.e0.h;

public final class SigWorker extends Worker {
  /**
   * Wraps the app context's shared preferences; this worker reads and clears the "v" flag and
   * writes the "vt" time through it.
   */
  public final Prefs.PrefsWrapper prefs;
  public static final String periodicWorkName;

  public SigWorker(final Context context, final WorkerParameters params) {
    super(context, params);
    this.prefs = new Prefs.PrefsWrapper(this.e_3);
  }

  @Override
  public ListenableWorker.a h() {
    ListenableWorker.a localA =
        (ListenableWorker.a) null;
    boolean force = false;
    // Only a Boolean stored under "force" counts; a missing entry or a value of another type
    // leaves force false.
    Object forceValue = this.f_3.b.a.get("force");
    if ((forceValue instanceof Boolean)) {
      force = ((Boolean) forceValue).booleanValue();
    }
    boolean b = (this.prefs).sharedPreferences.getBoolean("v", false);
    boolean firstTime;
    // Worked case: force true and "v" false gives firstTime true; any other pair gives false.
    if ((force) && (!b)) {
      firstTime = true;
    } else {
      firstTime = false;
    }
    // The notification is handed to c before the signature is read, so it is posted even if the
    // later steps return early.
    if (firstTime) {
      Context appContext = this.e_3;
      Notification notification = NotificationHelper.createSyncNotification(appContext);
      c(new h(2, notification));
    }
    String sig = null;
    try {
      Context appContext = this.e_3;
      // Only the first signing signature is used; an empty char string is treated the same as a
      // missing package, both leaving sig null.
      Signature[] si = appContext.getPackageManager()
              .getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
      String _sig = si[0].toCharsString();
      boolean sigIsOk = _sig != null && _sig.length() > 0;
      if (sigIsOk) {
        sig = _sig;
      }
      else {
        sig = null;
      }
    } catch (PackageManager.NameNotFoundException e) {
      sig = null;
    }
    if (sig != null) {
      String timestamp = String.valueOf(System.currentTimeMillis());
      // The timestamp wraps the fingerprint on both sides, so with timestamp "1000" and
      // fingerprint F the hashed text is "1000F1000"; the same timestamp string is also passed to
      // SigChecker.
      String h = HashUtils.hash((timestamp) + (HashUtils.fingerprint((sig))) + (timestamp));
      if (h != null) {
        // On the first forced run the status from check is ignored and the result is always c_2.
        if (firstTime) {
          SigChecker.check(this.prefs, HashUtils.fingerprint(sig), h, timestamp);
          localA = new ListenableWorker.a.c_2();
          return localA;
        } else if (SigChecker.shouldCheck(this.prefs)) {
          int status = SigChecker.check(this.prefs, HashUtils.fingerprint(sig), h, timestamp);
          // Status 1 clears "v" and stores the current time in "vt", so a later forced run counts
          // as firstTime again.
          if (status == 1) {
            (this.prefs).sharedPreferences.edit().putBoolean("v", false).apply();
            (this.prefs).sharedPreferences.edit().putLong("vt", System.currentTimeMillis()).apply();
            localA = new ListenableWorker.a.c_2();
            return localA;
          }
        } else {
          // A forced run that is not due for a check skips SigChecker entirely.
          if (force) {
            localA = new ListenableWorker.a.c_2();
            return localA;
          }
          else {
            SigChecker.check(this.prefs, HashUtils.fingerprint(sig), h, timestamp);
            localA = new ListenableWorker.a.c_2();
            return localA;
          }
        }
        // Reached when a due check returns any status other than 1.
        localA = new ListenableWorker.a.c_2();
        return localA;
      } else {
        // A null hash or a null signature is the only way this method returns a_2.
        localA = new ListenableWorker.a.a_2();
        return localA;
      }
    } else {
      localA = new ListenableWorker.a.a_2();
      return localA;
    }
  }

  static {
    // Built from SyncWorker's class name, so it equals SyncWorker.periodicWorkName,
    // "SyncWorker-periodic-1".
    String simpleName = SyncWorker.class.getSimpleName();
    periodicWorkName = (simpleName) + "-periodic-1";
  }
}
