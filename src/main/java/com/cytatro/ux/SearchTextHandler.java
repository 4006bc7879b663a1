package com.cytatro.ux;

import com.app.ui.CompletedViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// Mode 0 reloads without a filter, mode 1 reloads with the given search text
public final class SearchTextHandler extends Lambda<Unit> implements Function1<String, Unit> {
    public final Object owner;
    public final int    mode;

    /**
     * Mode 0 serves searchClosed, mode 1 searchQueryChanged.
     */
    public SearchTextHandler(int i, Object obj) {
        super(1);
        mode  = i;
        owner = obj;
    }

    @Override
    public final Unit invoke(String obj) {
        Unit searchViewCloseHandler = Unit.INSTANCE;
        switch (mode) {
            case 0 :
                CompletedViewModel.load(((CompletedActivity)owner).getViewModel(),
                    0L,
                    "",
                    1);
                return searchViewCloseHandler;
            case 1 :
                // The query is passed as given. An empty query gives the same call as mode 0.
                String str = (String)obj;
                CompletedViewModel.load(((CompletedActivity)owner).getViewModel(),
                    0L,
                    str,
                    1);
                return searchViewCloseHandler;
            default :
                // Any mode other than 0 or 1 throws NullPointerException.
                throw null;
        }
    }
}
