/*
 * RadioButton that carries an extra int index, 0 by default, which callers set and read back.
 */
package com.jalnerio.frederic.roadsafetymate.gui.generic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class EasyRadioButton extends RadioButton {

	private int index = 0;
	
	public EasyRadioButton(Context context) {
		super(context);
	}

	public EasyRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EasyRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public void setIndex(int _index){
		index = _index;
	}

	public int getIndex(){
		return index;
	}
}
