package com.cytatro.ux;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

// Shared by both view model lazies; mode only tells them apart
public final class ViewModelStoreProvider extends Lambda<ViewModelStore> implements Function0<ViewModelStore> {
    public final Object owner;
    public final int    mode;

    public ViewModelStoreProvider(int i, Object obj) {
        super(0);
        mode  = i;
        owner = obj;
    }

    /**
     * Either mode returns the owner activity's own store, so the view model is cleared with that
     * activity. Any other mode throws NullPointerException.
     */
    @Override
    public final ViewModelStore invoke() {
        switch (mode) {
            case 0 :
                ViewModelStore viewModelStore = ((ComponentActivity)owner).getViewModelStore();
                return viewModelStore;
            case 1 :
                ViewModelStore viewModelStore2 = ((ComponentActivity)owner).getViewModelStore();
                return viewModelStore2;
            default :
                throw null;
        }
    }
}
