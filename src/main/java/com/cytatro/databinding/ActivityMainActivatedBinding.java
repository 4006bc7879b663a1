/*
 * Binds the ringing screen's layout. The constructor finds each view the screen uses by id under
 * the root. setModelActivated then passes the close, more and summary taps on to the
 * ActivatedViewModel. The view fields are filled from construction on, but taps reach a model only
 * after one has been set.
 */
package com.cytatro.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import app.main.ui.ActivatedViewModel;

import com.cytatro.pro.R;

/**
 * Binding of layout activity_main_activated, the ringing screen.
 */
public class ActivityMainActivatedBinding extends ViewDataBinding {
  public final ImageButton closeButton;
  public final LinearLayout linearLayout;
  public final LinearLayout mainView;
  public final ImageButton moreButton;
  public final CardView muteCard;
  public final ViewPager mutePager;
  public final TextView mutePagerText;
  public final View shadow;
  public final TextView summaryText;

  private ActivatedViewModel mModelActivated;

  /**
   * findViewById searches the root and all its descendants, so an id missing from the inflated
   * layout leaves that field null.
   */
  public ActivityMainActivatedBinding(DataBindingComponent bindingComponent, View root) {
    super(bindingComponent, root);
    this.closeButton = root.findViewById(R.id.closeButton);
    this.linearLayout = root.findViewById(R.id.linearLayout);
    this.mainView = root.findViewById(R.id.mainView);
    this.moreButton = root.findViewById(R.id.moreButton);
    this.muteCard = root.findViewById(R.id.muteCard);
    this.mutePager = root.findViewById(R.id.mutePager);
    this.mutePagerText = root.findViewById(R.id.mutePagerText);
    this.shadow = root.findViewById(R.id.shadow);
    this.summaryText = root.findViewById(R.id.summaryText);
  }

  /**
   * Each listener reads mModelActivated when tapped, not when it is set, so a later call with
   * another model sends taps to the new model. Until the first call, this class gives the three
   * views no click handler.
   */
  public void setModelActivated(ActivatedViewModel modelActivated) {
    this.mModelActivated = modelActivated;
    // What the layout's click expressions call on the model.
    closeButton.setOnClickListener(v -> mModelActivated.onCloseClick());
    moreButton.setOnClickListener(v -> mModelActivated.onMoreClick());
    summaryText.setOnClickListener(v -> mModelActivated.onSummaryClick());
  }
}
