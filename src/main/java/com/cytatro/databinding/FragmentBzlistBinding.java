package com.cytatro.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout fragment_bzlist. No code reads its views, so it holds only the root.
 */
public class FragmentBzlistBinding extends ViewDataBinding {
  public FragmentBzlistBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
