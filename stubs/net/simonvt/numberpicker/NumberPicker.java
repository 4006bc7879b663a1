// Stands in for SimonVT's NumberPicker backport (net.simonvt.numberpicker), which no registry serves:
// the platform NumberPicker with the backport's listener and formatter types and its input field id.
package net.simonvt.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cytatro.pro.R;

/**
 * Unlike the backport, which draws its own picker, this reuses the platform one, adapting the
 * backport's listener to report this picker and relabelling the platform's inner text field.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    public interface Formatter extends android.widget.NumberPicker.Formatter {
    }

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The backport's text field carries the id np__numberpicker_input.
        EditText input = findInput(this);
        if (input != null) {
            input.setId(R.id.np__numberpicker_input);
        }
    }

    public void setOnValueChangedListener(final OnValueChangeListener listener) {
        setOnValueChangedListener(listener == null ? null
                : (android.widget.NumberPicker.OnValueChangeListener) (picker, oldVal, newVal) ->
                        listener.onValueChange(NumberPicker.this, oldVal, newVal));
    }

    private static EditText findInput(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
            if (child instanceof ViewGroup) {
                EditText found = findInput((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
