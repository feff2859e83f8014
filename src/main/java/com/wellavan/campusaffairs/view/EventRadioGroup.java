/*
 * A RadioGroup that adds nothing of its own: both constructors hand straight to the platform's, so
 * a layout can inflate it by name.
 */
package com.wellavan.campusaffairs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * The today / list / month switch of the events screen
 */
public class EventRadioGroup extends RadioGroup {

    public EventRadioGroup(Context context) {
        super(context);
    }

    public EventRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
