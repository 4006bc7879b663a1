package com.cytatro.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of the layout-iw-ldrtl variant of activity_bz_details, a kind of the layout's own
 * binding. No code reads its views, so it holds only the root.
 */
public class ActivityBzDetailsRtlBinding extends ActivityBzDetailsBinding {
  public ActivityBzDetailsRtlBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
  }
}
