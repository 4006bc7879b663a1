// Stands in for AppIntro 4.1.0 (com.github.paolorotolo:appintro), which is served only over the
// pre-AndroidX support library: the slides in a ViewPager, a Skip and a Next/Done button.
package com.github.paolorotolo.appintro;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the slides out in a ViewPager over a Skip and a Next/Done button, with no page indicator;
 * setIndicatorColor and setImageNextButton do nothing here, unlike the library, where they colour
 * the indicator and set the next button's image.
 */
public abstract class AppIntro extends AppCompatActivity {
  private final List<Fragment> slides = new ArrayList<>();
  private ViewPager pager;
  private Button skipButton;
  private Button doneButton;
  private CharSequence doneText = "Done";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    pager = new ViewPager(this);
    pager.setId(View.generateViewId());
    pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
        FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
      @Override public Fragment getItem(int position) { return slides.get(position); }
      @Override public int getCount() { return slides.size(); }
    });
    pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override public void onPageSelected(int position) { updateDoneButton(); }
    });
    root.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
    LinearLayout bar = new LinearLayout(this);
    skipButton = new Button(this);
    skipButton.setText("Skip");
    skipButton.setOnClickListener(v -> onSkipPressed(currentSlide()));
    doneButton = new Button(this);
    doneButton.setOnClickListener(v -> {
      if (pager.getCurrentItem() < slides.size() - 1) {
        pager.setCurrentItem(pager.getCurrentItem() + 1);
      } else {
        onDonePressed(currentSlide());
      }
    });
    bar.addView(skipButton);
    bar.addView(doneButton);
    root.addView(bar);
    setContentView(root);
    updateDoneButton();
  }

  private Fragment currentSlide() {
    return slides.isEmpty() ? null : slides.get(pager.getCurrentItem());
  }

  private void updateDoneButton() {
    doneButton.setText(pager.getCurrentItem() < slides.size() - 1 ? "Next" : doneText);
  }

  public void addSlide(Fragment fragment) {
    slides.add(fragment);
    pager.getAdapter().notifyDataSetChanged();
    updateDoneButton();
  }

  public void onDonePressed(Fragment currentFragment) {
  }

  public void onSkipPressed(Fragment currentFragment) {
  }

  public void setDoneText(CharSequence text) {
    doneText = text;
    updateDoneButton();
  }

  public void setColorDoneText(int color) {
    doneButton.setTextColor(color);
  }

  public void setColorSkipButton(int color) {
    skipButton.setTextColor(color);
  }

  public void setIndicatorColor(int selectedColor, int unselectedColor) {
  }

  public void setImageNextButton(Drawable image) {
  }

  public void showSkipButton(boolean show) {
    skipButton.setVisibility(show ? View.VISIBLE : View.GONE);
  }
}
