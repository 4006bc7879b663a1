/*
 * Binds the subscription offer screen. The constructor finds the button, progress bar, three texts
 * and toolbar by id. The view model is only stored and read back, and nothing here attaches
 * listeners or fills the views.
 */
package com.cytatro.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cytatro.pro.R;
import com.cytatro.ux.settings.SubscriptionActivity;

/**
 * Binding of layout activity_subscription, the subscription offer screen.
 */
public class ActivitySubscriptionBinding extends ViewDataBinding {
  public final Button btn1;
  public final ProgressBar progressBar1;
  public final TextView text1;
  public final TextView text2;
  public final TextView text3;
  public final Toolbar toolbar;

  private SubscriptionActivity.SubscriptionViewModel mVm;

  /**
   * An id missing from the inflated layout leaves its field null.
   */
  public ActivitySubscriptionBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
    this.btn1 = root.findViewById(R.id.btn1);
    this.progressBar1 = root.findViewById(R.id.progressBar1);
    this.text1 = root.findViewById(R.id.text1);
    this.text2 = root.findViewById(R.id.text2);
    this.text3 = root.findViewById(R.id.text3);
    this.toolbar = root.findViewById(R.id.toolbar);
  }

  /**
   * Only keeps the reference: no view is updated from it, and btn1 gets no click handler here.
   */
  public void setVm(SubscriptionActivity.SubscriptionViewModel vm) {
    this.mVm = vm;
  }

  /**
   * Returns null until setVm has been called.
   */
  public SubscriptionActivity.SubscriptionViewModel getVm() {
    return mVm;
  }
}
