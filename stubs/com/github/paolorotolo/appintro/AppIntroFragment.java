// Stands in for AppIntro 4.1.0's AppIntroFragment (see AppIntro.java): one slide, a title over
// an image and a description, on a background colour.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Builds one slide in code from its arguments: title, image and description stacked and centred on
 * the background colour, with the platform's default text sizes.
 */
public class AppIntroFragment extends Fragment {

  public static AppIntroFragment newInstance(CharSequence title, CharSequence description,
      int imageDrawable, int bgColor, int titleColor, int descColor) {
    Bundle args = new Bundle();
    args.putCharSequence("title", title);
    args.putCharSequence("desc", description);
    args.putInt("drawable", imageDrawable);
    args.putInt("bg_color", bgColor);
    args.putInt("title_color", titleColor);
    args.putInt("desc_color", descColor);
    AppIntroFragment fragment = new AppIntroFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Bundle args = requireArguments();
    LinearLayout root = new LinearLayout(getContext());
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setBackgroundColor(args.getInt("bg_color"));
    TextView title = new TextView(getContext());
    title.setText(args.getCharSequence("title"));
    title.setTextColor(args.getInt("title_color"));
    ImageView image = new ImageView(getContext());
    image.setImageResource(args.getInt("drawable"));
    TextView desc = new TextView(getContext());
    desc.setText(args.getCharSequence("desc"));
    desc.setTextColor(args.getInt("desc_color"));
    root.addView(title);
    root.addView(image);
    root.addView(desc);
    return root;
  }
}
