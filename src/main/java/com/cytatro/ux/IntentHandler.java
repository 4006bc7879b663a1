/*
 * Observer callback for broadcast-driven reloads. CompletedActivity registers mode 0 on the
 * sync-status receiver and mode 1 on the rescheduled receiver. Both modes ignore the Intent
 * contents and rerun CompletedViewModel.load with the same fixed arguments as onResume.
 */
package com.cytatro.ux;

import android.content.Intent;

import com.app.ui.CompletedViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// Both modes reload the list when a broadcast arrives
public final class IntentHandler extends Lambda<Unit> implements Function1<Intent, Unit> {
    /**
     * Must be a CompletedActivity, because every branch casts it to one.
     */
    public final Object owner;
    public final int    mode;

    public IntentHandler(int mode, Object owner) {
        super(1);
        this.mode  = mode;
        this.owner = owner;
    }

    @Override
    public final Unit invoke(Intent intent) {
        switch (mode) {
            case 0 :
                CompletedViewModel.load(((CompletedActivity)owner).getViewModel(),
                    0L,
                    "",
                    1);
                return Unit.INSTANCE;
            case 1 :
                CompletedViewModel.load(((CompletedActivity)owner).getViewModel(),
                    0L,
                    "",
                    1);
                return Unit.INSTANCE;
            default :
                throw null;
        }
    }
}
