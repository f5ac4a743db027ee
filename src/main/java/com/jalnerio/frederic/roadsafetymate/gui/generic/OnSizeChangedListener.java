/*
 * Callback interface with one method that receives a new size as an int.
 */
package com.jalnerio.frederic.roadsafetymate.gui.generic;

public interface OnSizeChangedListener {
		public void onSizeChanged(int newSize);

}
