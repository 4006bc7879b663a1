package com.cytatro.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout activity_widget_configure. No code reads its views, so it holds only the root.
 */
public class ActivityWidgetConfigureBinding extends ViewDataBinding {
  public ActivityWidgetConfigureBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
