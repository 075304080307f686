package com.obbevik.daddyyankee;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A custom checkbox preference that allows the title text to wrap instead of getting truncated if
 * too long to fit on one line.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    /**
     * The constructors match CheckBoxPreference's, so the preference can be created from code or
     * XML.
     */
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributes, int defStyleAttr) {
        super(context, attributes, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attributes, int defStyleAttr, int defStyleRes) {
        super(context, attributes, defStyleAttr, defStyleRes);
    }

    /**
     * Overrides to avoid truncation of the preference's title.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder preferenceViewHolder) {
        // super runs first, so the change below is applied after the holder has been bound.
        super.onBindViewHolder(preferenceViewHolder);

        // allow the title to use more than one line.
        TextView titleTextView = (TextView)preferenceViewHolder.findViewById(android.R.id.title);
        // A null title view leaves the row unchanged.
        if (titleTextView!= null) {
            titleTextView.setSingleLine(false);
        }
    }
}
