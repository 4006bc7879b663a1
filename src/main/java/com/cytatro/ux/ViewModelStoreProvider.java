/*
 * Supplies the ViewModelStore for CompletedActivity's two ViewModelLazy fields. Mode 0 serves
 * CompletedViewModel and mode 1 serves the dialog view model, and both return the owner's own
 * store, so both view models share the activity's scope and lifetime.
 */
package com.cytatro.ux;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

// Shared by both view model lazies; mode only tells them apart
public final class ViewModelStoreProvider extends Lambda<ViewModelStore> implements Function0<ViewModelStore> {
    public final Object owner;
    public final int    mode;

    public ViewModelStoreProvider(int mode, Object owner) {
        super(0);
        this.mode  = mode;
        this.owner = owner;
    }

    @Override
    public final ViewModelStore invoke() {
        switch (mode) {
            case 0 :
                // Requires owner to be a ComponentActivity.
                return ((ComponentActivity)owner).getViewModelStore();
            case 1 :
                return ((ComponentActivity)owner).getViewModelStore();
            default :
                throw null;
        }
    }
}
