package com.cytatro.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout activity_go_pro. No code reads its views, so it holds only the root.
 */
public class ActivityGoProBinding extends ViewDataBinding {
  public ActivityGoProBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
