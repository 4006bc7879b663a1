package com.cytatro.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout activity_backup. No code reads its views, so it holds only the root.
 */
public class ActivityBackupBinding extends ViewDataBinding {
  public ActivityBackupBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
