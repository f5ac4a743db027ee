package com.jalnerio.frederic.roadsafetymate.gui.scratch;

/**
 * Only the scratch callback is used: nothing in the app creates the view itself.
 */
public class WScratchView {

    public interface OnScratchCallback {
        /** @param value scratched percentage */
        void onScratch(float value);

        void onDetach(boolean fingerDetach);
    }
}
