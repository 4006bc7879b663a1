/*
 * Binds the send-reminder preview screen. The constructor finds the animation, button and toolbar
 * by id, and setViewModel turns each tap on btn1 into a one-time event on the PreviewViewModel.
 */
package com.cytatro.databinding;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.app.util.Resource;
import com.cytatro.pro.R;
import com.cytatro.ux.sync.SendReminderPreviewActivity;

import kotlin.Unit;

/**
 * Binding of layout activity_send_reminder_preview, the send-reminder preview screen.
 */
public class ActivitySendReminderPreviewBinding extends ViewDataBinding {
  public final LottieAnimationView animationView;
  public final Button btn1;
  public final Toolbar toolbar;

  private SendReminderPreviewActivity.PreviewViewModel mViewModel;

  public ActivitySendReminderPreviewBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
    this.animationView = root.findViewById(R.id.animationView);
    this.btn1 = root.findViewById(R.id.btn1);
    this.toolbar = root.findViewById(R.id.toolbar);
  }

  /**
   * The listener uses the parameter, not mViewModel. Each tap sets a fresh Resource, so an
   * EventObserver acts on every tap exactly once. Click callbacks run on the main thread, which
   * setValue requires.
   */
  public void setViewModel(SendReminderPreviewActivity.PreviewViewModel viewModel) {
    this.mViewModel = viewModel;
    btn1.setOnClickListener(v -> viewModel.mutablePassPreview.setValue(new Resource<>(Unit.INSTANCE)));
  }
}
