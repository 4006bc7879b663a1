package com.cytatro.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout activity_help_us_translate. No code reads its views, so it holds only the root.
 */
public class ActivityHelpUsTranslateBinding extends ViewDataBinding {
  public ActivityHelpUsTranslateBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
