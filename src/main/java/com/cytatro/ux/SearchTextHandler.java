/*
 * Observer callback for search events on the completed list. CompletedActivity registers mode 0 on
 * searchClosed and mode 1 on searchQueryChanged, and both call CompletedViewModel.load. The only
 * difference is that mode 1 passes the received query text as the third argument in place of the
 * fixed one.
 */
package com.cytatro.ux;

import com.app.ui.CompletedViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// Mode 0 reloads without a filter, mode 1 reloads with the given search text
public final class SearchTextHandler extends Lambda<Unit> implements Function1<String, Unit> {
    public final Object owner;
    public final int    mode;

    public SearchTextHandler(int mode, Object owner) {
        super(1);
        this.mode  = mode;
        this.owner = owner;
    }

    @Override
    public final Unit invoke(String query) {
        switch (mode) {
            case 0 :
                // The received string is ignored here, so closing the search always restores the
                // same load as onResume.
                CompletedViewModel.load(((CompletedActivity)owner).getViewModel(),
                    0L,
                    "",
                    1);
                return Unit.INSTANCE;
            case 1 :
                CompletedViewModel.load(((CompletedActivity)owner).getViewModel(),
                    0L,
                    query,
                    1);
                return Unit.INSTANCE;
            default :
                throw null;
        }
    }
}
