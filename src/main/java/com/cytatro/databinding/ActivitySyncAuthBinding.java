package com.cytatro.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout activity_sync_auth. No code reads its views, so it holds only the root.
 */
public class ActivitySyncAuthBinding extends ViewDataBinding {
  public ActivitySyncAuthBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
