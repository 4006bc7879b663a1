package com.cytatro.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout dialog_add_options. No code reads its views, so it holds only the root.
 */
public class DialogAddOptionsBinding extends ViewDataBinding {
  public DialogAddOptionsBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
