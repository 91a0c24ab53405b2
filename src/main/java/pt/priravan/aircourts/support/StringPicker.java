package pt.priravan.aircourts.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * Picker of one string out of a list; getCurrent() is the chosen index
 */
public class StringPicker extends NumberPicker {

    public StringPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the values and selects the one at index
     */
    void setValues(String[] values, int index) {
        // The old values go first: a longer list's maximum would index past them
        setDisplayedValues(null);
        setMinValue(0);
        // values must not be empty. An index outside 0..length-1 is clamped by setValue.
        setMaxValue(values.length - 1);
        setDisplayedValues(values);
        // Set after the range, because changing the range can turn wrapping back on.
        setWrapSelectorWheel(false);
        setValue(index);
    }

    public int getCurrent() {
        // The index into the values given to setValues.
        return getValue();
    }
}
