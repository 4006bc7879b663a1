/*
 * Supplies the ViewModelProvider.Factory for CompletedActivity's two ViewModelLazy fields. Mode 0
 * serves CompletedViewModel and mode 1 serves the dialog view model. Both return the owner's
 * default factory, which ViewModelLazy requests when it first creates a view model.
 */
package com.cytatro.ux;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

// Shared by both view model lazies; mode only tells them apart
public final class ViewModelFactoryProvider extends Lambda<ViewModelProvider.Factory> implements Function0<ViewModelProvider.Factory> {
    public final Object owner;
    public final int mode;

    public ViewModelFactoryProvider(int mode, Object owner) {
        super(0);
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final ViewModelProvider.Factory invoke() {
        switch (mode) {
            case 0:
                // owner must be a ComponentActivity; the cast fails otherwise.
                return ((ComponentActivity) owner).getDefaultViewModelProviderFactory();
            case 1:
                return ((ComponentActivity) owner).getDefaultViewModelProviderFactory();
        }
        throw null;
    }
}
