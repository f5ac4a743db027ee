package com.jalnerio.frederic.roadsafetymate.gui.generic.switchButton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * A Switch whose state can also be set without running its listener: setChecked(checked, false).
 */
public class SwitchButton extends Switch {

    OnCheckedChangeListener listener = null;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener _listener) {
        listener = _listener;
        super.setOnCheckedChangeListener(_listener);
    }

    /**
     * Sets the state; the listener runs (on a change) only when trigger is true.
     */
    public void setChecked(boolean checked, boolean trigger) {
        if (trigger) {
            setChecked(checked);
        } else {
            super.setOnCheckedChangeListener(null);
            setChecked(checked);
            super.setOnCheckedChangeListener(listener);
        }
    }
}
