/*
 * Observer callback that reloads the completed list. CompletedActivity registers mode 0 on
 * reloadRequested and mode 1 on contentChanged, and either event reruns CompletedViewModel.load
 * with the same fixed arguments that onResume uses.
 */
package com.cytatro.ux;

import com.app.ui.CompletedViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// Both modes reload the list without a search filter
public final class ClearHandler extends Lambda<Unit> implements Function1<Unit, Unit> {
    /**
     * Cast to CompletedActivity on every invoke, so it must hold that activity.
     */
    public final Object owner;
    public final int mode;

    public ClearHandler(int mode, Object owner) {
        super(1);
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Unit invoke(Unit event) {
        switch (mode) {
            case 0:
                CompletedViewModel.load(((CompletedActivity) owner).getViewModel(), 0L, "", 1);
                return Unit.INSTANCE;
            case 1:
                CompletedViewModel.load(((CompletedActivity) owner).getViewModel(), 0L, "", 1);
                return Unit.INSTANCE;
        }
        throw null;
    }
}
