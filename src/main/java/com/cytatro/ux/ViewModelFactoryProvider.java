package com.cytatro.ux;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

// Shared by both view model lazies; mode only tells them apart
public final class ViewModelFactoryProvider extends Lambda<ViewModelProvider.Factory> implements Function0<ViewModelProvider.Factory> {
    public final Object owner;
    public final int mode;

    public ViewModelFactoryProvider(int i, Object obj) {
        super(0);
        mode = i;
        owner = obj;
    }

    /**
     * Either mode returns the owner activity's default factory. Any other mode throws
     * NullPointerException.
     */
    @Override
    public final ViewModelProvider.Factory invoke() {
        switch (mode) {
            case 0:
                ViewModelProvider.Factory factory = ((ComponentActivity) owner).getDefaultViewModelProviderFactory();
                return factory;
            case 1:
                ViewModelProvider.Factory defaultFactory = ((ComponentActivity) owner).getDefaultViewModelProviderFactory();
                return defaultFactory;
        }
        throw null;
    }
}
