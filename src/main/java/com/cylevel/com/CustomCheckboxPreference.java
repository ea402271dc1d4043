/*
 * A checkbox preference whose title may wrap over several lines. The constructors pass straight
 * through to CheckBoxPreference, and after the standard binding the title TextView is taken out of
 * single-line mode.
 */
package com.cylevel.com;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference 
extends CheckBoxPreference {
    
    public CustomCheckboxPreference(Context context) {
        super(context);
    }
    
    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final TextView titleView = (TextView)holder.findViewById(android.R.id.title);
        // Layouts with no view under android.R.id.title are left exactly as the superclass bound
        // them.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
