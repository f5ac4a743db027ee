/*
 * Builds and shows AlertDialogs tied to an Activity, in a one-button alert form and a two-button
 * yes/no form. Button labels come from setButtonText and fall back to the platform's yes/no
 * strings when null. A click dismisses the dialog and then forwards to the optional listener set
 * with setAdditionalListener. Nothing is shown when the helper was built with a null Activity.
 */
package com.jalnerio.frederic.roadsafetymate.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.jalnerio.frederic.roadsafetymate.R;

public class DialogBuilderHelper {

    /**
     * Owning Activity; it is used both as the dialog context and to resolve the default button
     * strings.
     */
    Activity activity = null;
    /**
     * Read when a button is clicked, not when the dialog is built, so a listener set after show()
     * still receives that click.
     */
    AdditionalDialogHelperListener onDialogHelperListener = null;

    String positiveText = null;
    String negativeText = null;

    public DialogBuilderHelper(Activity _activity){
        activity = _activity;
    }

    /**
     * Either argument may be null to keep the platform default for that button. The labels are
     * read when a dialog is built, so set them before calling a display method.
     */
    public void setButtonText(String _positiveText, String _negativeText){
        positiveText = _positiveText;
        negativeText = _negativeText;
    }

    public void displayAlert(String _title, String _message, int _image){
        // Delegates to the four-argument form, passing app_second_action as the colour.
        displayAlert(_title, _message, _image, R.color.app_second_action);
    }

    public void displayAlert(String _title, String _message, int _image, int _color){
        if(activity != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                    .setTitle(_title)
                    .setMessage(_message)
                    .setPositiveButton(positiveText != null ? positiveText : activity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        // Dismisses first and then notifies the listener, so the listener runs
                        // with the dialog already closing.
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if(onDialogHelperListener != null)
                                onDialogHelperListener.onClickPositiveButton();
                        }
                    })

                    .setIcon(_image);
            dialog.show();
        }
    }

    public void displayYesNo(String _title, String _message, int _image){
        // Delegates with _invertColor set to false.
        displayYesNo(_title, _message, _image, false);
    }

    public void displayYesNo(String _title, String _message, int _image, boolean _invertColor){
        if(activity != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                    .setTitle(_title)
                    .setMessage(_message)
                    .setPositiveButton(positiveText != null ? positiveText : activity.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if(onDialogHelperListener != null)
                                onDialogHelperListener.onClickPositiveButton();
                        }
                    })
                    .setNegativeButton(negativeText != null ? negativeText : activity.getString(android.R.string.no), new DialogInterface.OnClickListener() {
                        // Closes the dialog before calling onClickNegativeButton, mirroring the
                        // positive handler.
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            if(onDialogHelperListener != null)
                                onDialogHelperListener.onClickNegativeButton();
                        }
                    })

                    .setIcon(_image);
            dialog.show();
        }
    }

    /**
     * Alert dialogs only ever call onClickPositiveButton, but implementers must still supply both
     * methods.
     */
    public interface AdditionalDialogHelperListener {
        public void onClickPositiveButton();
        public void onClickNegativeButton();
    }

    public void setAdditionalListener(AdditionalDialogHelperListener _listener){
        // Replaces any earlier listener; null turns click forwarding off.
        onDialogHelperListener = _listener;
    }
}
