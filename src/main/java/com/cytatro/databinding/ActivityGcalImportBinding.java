package com.cytatro.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout activity_gcal_import. No code reads its views, so it holds only the root.
 */
public class ActivityGcalImportBinding extends ViewDataBinding {
  public ActivityGcalImportBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
