/*
 * Looks up the completed screen's auto-delete days field, hint, list and toolbar once by id under
 * the given root, and keeps the view model handed to it.
 */
package com.cytatro.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.app.ui.CompletedViewModel;
import com.cytatro.pro.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binding of layout activity_completed, the completed reminders screen.
 */
public class ActivityCompletedBinding extends ViewDataBinding {
  public final TextInputLayout autoDeleteDaysLayout;
  public final TextInputEditText autoDeleteDaysText;
  public final TextView hint;
  public final RecyclerView list;
  public final Toolbar toolbar;

  private CompletedViewModel mViewModel;

  /**
   * A field is null when the root holds no view with its id, since findViewById returns null then.
   */
  public ActivityCompletedBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
    this.autoDeleteDaysLayout = root.findViewById(R.id.autoDeleteDaysLayout);
    this.autoDeleteDaysText = root.findViewById(R.id.autoDeleteDaysText);
    this.hint = root.findViewById(R.id.hint);
    this.list = root.findViewById(R.id.list);
    this.toolbar = root.findViewById(R.id.toolbar);
  }

  /**
   * Only stores the view model; no view is updated from it here.
   */
  public void setViewModel(CompletedViewModel viewModel) {
    this.mViewModel = viewModel;
  }
}
