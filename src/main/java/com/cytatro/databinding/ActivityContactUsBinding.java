package com.cytatro.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout activity_contact_us. No code reads its views, so it holds only the root.
 */
public class ActivityContactUsBinding extends ViewDataBinding {
  public ActivityContactUsBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
