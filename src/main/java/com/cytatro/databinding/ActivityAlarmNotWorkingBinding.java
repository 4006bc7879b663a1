package com.cytatro.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout activity_alarm_not_working. No code reads its views, so it holds only the root.
 */
public class ActivityAlarmNotWorkingBinding extends ViewDataBinding {
  public ActivityAlarmNotWorkingBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
