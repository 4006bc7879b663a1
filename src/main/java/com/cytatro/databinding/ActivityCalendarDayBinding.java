package com.cytatro.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout activity_calendar_day. No code reads its views, so it holds only the root.
 */
public class ActivityCalendarDayBinding extends ViewDataBinding {
  public ActivityCalendarDayBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
