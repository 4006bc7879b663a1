package com.cytatro.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout go_pro_slide_main. No code reads its views, so it holds only the root.
 */
public class GoProSlideMainBinding extends ViewDataBinding {
  public GoProSlideMainBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
