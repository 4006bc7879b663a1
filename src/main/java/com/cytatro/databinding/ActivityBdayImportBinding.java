package com.cytatro.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout activity_bday_import. No code reads its views, so it holds only the root.
 */
public class ActivityBdayImportBinding extends ViewDataBinding {
  public ActivityBdayImportBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
