package com.cytatro.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout activity_bz_details. No code reads its views, so it holds only the root.
 */
public class ActivityBzDetailsBinding extends ViewDataBinding {
  public ActivityBzDetailsBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
