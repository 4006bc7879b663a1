package com.cytatro.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout fragment_calendar. No code reads its views, so it holds only the root.
 */
public class FragmentCalendarBinding extends ViewDataBinding {
  public FragmentCalendarBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
