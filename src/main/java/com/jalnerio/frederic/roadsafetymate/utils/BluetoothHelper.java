package com.jalnerio.frederic.roadsafetymate.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Static helpers around the default Bluetooth adapter. No state is kept between calls.
 */
public class BluetoothHelper {

    /**
     * Get list of paired Bluetooth device in string
     *
     * @return List<String>
     */
    public static List<String> getListOfBluetoothPairedDevices() {

        // Instantiate
        List<String> listOfPairedDevices = new ArrayList<>();

        //  Init Bluetooth
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

        // A device without Bluetooth has no adapter and no paired device
        if (mAdapter == null) {
            return listOfPairedDevices;
        }

        // Look for existing paired devices
        Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();

        // If there are paired devices
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {

                // Add the name to the list
                String deviceBTName = device.getName();
                // Names are added in the bonded set's iteration order, so the list order is not
                // fixed. Two devices with the same name give repeated entries. No bonded devices
                // gives an empty list, never null.
                listOfPairedDevices.add(deviceBTName);
            }
        }

        return listOfPairedDevices;
    }

    /**
     * Get the name of the given major Bluetooth device class
     * @param majorDeviceClass
     * @return
     */
    private static String getBTMajorDeviceClass(int majorDeviceClass) {
        // Pass only the major part of a device class (BluetoothClass.getMajorDeviceClass()). A
        // full device class still carries minor bits, matches no case and falls to "unknown!".
        String name;
        switch (majorDeviceClass) {
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                name = "AUDIO_VIDEO";
                break;
            case BluetoothClass.Device.Major.COMPUTER:
                name = "COMPUTER";
                break;
            case BluetoothClass.Device.Major.HEALTH:
                name = "HEALTH";
                break;
            case BluetoothClass.Device.Major.IMAGING:
                name = "IMAGING";
                break;
            case BluetoothClass.Device.Major.MISC:
                name = "MISC";
                break;
            case BluetoothClass.Device.Major.NETWORKING:
                name = "NETWORKING";
                break;
            case BluetoothClass.Device.Major.PERIPHERAL:
                name = "PERIPHERAL";
                break;
            case BluetoothClass.Device.Major.PHONE:
                name = "PHONE";
                break;
            case BluetoothClass.Device.Major.TOY:
                name = "TOY";
                break;
            case BluetoothClass.Device.Major.WEARABLE:
                name = "WEARABLE";
                break;
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                name = "UNCATEGORIZED";
                break;
            default:
                name = "unknown!";
        }
        return name;
    }

    /**
     * Check if the device is Bluetooth ready
     *
     * @return true if Bluetooth is ready, otherwise false
     */
    public static boolean isBluetoothEnabled() {

        // Init ready var
        boolean ready = false;

        // Get BT Adapter
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Check If BT is present
        if (mBluetoothAdapter == null) {
            ready = false;
        } else {
            // Check if BT is enabled
            if (!mBluetoothAdapter.isEnabled()) {
                ready = false;
            } else {
                ready = true;
            }
        }

        // False both when the device has no Bluetooth adapter and when the adapter is switched
        // off, so callers cannot tell these two cases apart.
        return ready;
    }
}
