/*
 * Reacts to Bluetooth connection broadcasts when the app is enabled, in auto mode,
 * Bluetooth-sensitive and not marked as running. For an ACL connection it compares the connected
 * device's name, ignoring case, with the configured device name. On a match it plays the in-car
 * sound loudly and opens the main activity with starting status 2. All other actions fall through
 * the switch and do nothing.
 */
package com.jalnerio.frederic.roadsafetymate.scheduler;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnerio.frederic.roadsafetymate.activity.RoadSafetyMateActivity;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {
    public static final String UNIQUE_ID = "BluetoothBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        UserConfiguration.getUserConf().initializeUserConf(context);

        if (UserConfiguration.getUserConf().isEnabled() && UserConfiguration.getUserConf().getSelectedMode() == UserConfiguration.AUTO_MODE && UserConfiguration.getUserConf().isBluetoothSensitive() && !UserConfiguration.getUserConf().isAppIsRunning()) {
            intent.getExtras().getLong(UNIQUE_ID);

            String action = intent.getAction();


            switch (action) {

                case BluetoothDevice.ACTION_ACL_CONNECTED: {
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String targetDevice = UserConfiguration.getUserConf().getBluetoothDevices();
                    String currentDevice = bluetoothDevice.getName();
                    // equalsIgnoreCase returns false for a null device name, so a device that
                    // reports no name never matches.
                    if (targetDevice.equalsIgnoreCase(currentDevice)) {

                        SoundPlayerHelper soundHelper = SoundPlayerHelper.getInstance(context);
                        soundHelper.prepareSound();
                        try {
                            // The receiver waits one second after preparing the sound before
                            // playing it.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        soundHelper.playSoundLoudly(SoundPlayerHelper.SOUND_IN_A_CAR);

                        launchApp(context);
                    }

                }
            }
        }
    }

    public void launchApp(Context _context) {
        // Stores starting status 2 in the shared configuration before the main activity is opened.
        UserConfiguration.getUserConf().setStartingStatus(2);
        Intent dialogIntent = new Intent(_context, RoadSafetyMateActivity.class);
        // A receiver's context is not an activity, so the activity has to be started in a new
        // task.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(dialogIntent);
    }

    /**
     * Writes the given value as the move detector state in the shared configuration.
     */
    public void setState(int _state) {
        UserConfiguration.getUserConf().setMoveDetectorState(_state);
    }


}
