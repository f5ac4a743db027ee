/*
 * Robolectric tests of the settings screen opened from the navigation drawer. Each test presets
 * values in the UserConfiguration singleton, opens the screen, then checks that widgets show those
 * values and that clicks, dialogs, spinners and activity results write back into the
 * configuration. openSettings stores the controller and activity that sw, text and pickerStarted
 * read, so it runs first. The last test builds the activity directly to check how the stored
 * starting status and keep-screen type shape an automatic start.
 */
package com.jalnerio.frederic.roadsafetymate.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.jalnerio.frederic.roadsafetymate.AppTestSupport;
import com.jalnerio.frederic.roadsafetymate.R;
import com.jalnerio.frederic.roadsafetymate.activity.RoadSafetyMateActivity;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * A media content URI used as the custom alert sound; with it stored, the sound switch shows
     * checked.
     */
    private static final String TONE = "content://media/internal/audio/media/12";
    private Application app;
    private UserConfiguration conf;
    private ActivityController<RoadSafetyMateActivity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        app = AppTestSupport.installFresh();
        conf = UserConfiguration.getUserConf();
        conf.initializeUserConf(app);
    }

    private void openSettings() throws Exception {
        controller = Robolectric.buildActivity(RoadSafetyMateActivity.class).setup();
        activity = controller.get();
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.id_settings, 0);
        AppTestSupport.runFor(500);
    }

    private Switch sw(int id) {
        return (Switch) activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void switchesShowAndStoreTheirStates() throws Exception {
        conf.setDisplayAutoModeIcon(false);
        conf.setLaunchAtBoot(true);
        conf.setAlertSound(TONE);
        conf.setBipEnabled(false);
        conf.setFranceEnabled(true);
        openSettings();
        int[] ids = {R.id.switchButtonAutoIcon, R.id.switchButtonBoot, R.id.switchButtonSound, R.id.switchButtonBip, R.id.switchButtonFrance};
        // shown holds the states expected from the presets; sound is checked because a tone is
        // stored. Each click then flips its switch.
        boolean[] shown = {false, true, true, false, true};
        for (int i = 0; i < ids.length; i++) {
            assertEquals("switch " + i, shown[i], sw(ids[i]).isChecked());
            sw(ids[i]).performClick();
        }
        assertTrue(conf.isDisplayAutoModeIcon());
        assertFalse(conf.isLaunchAtBoot());
        // Switching sound off empties the stored tone, and the value label falls back to the
        // default sound text.
        assertEquals("", conf.getAlertSound());
        assertEquals(SettingsFragment.DEFAULT_SOUND_TEXT, text(R.id.textViewSoundValue));
        assertTrue(conf.isBipEnabled());
        assertFalse(conf.isFranceEnabled());
    }

    @Test
    public void keepScreenDialogStoresEachTypeWithItsLabel() throws Exception {
        conf.setKeepScreenType(3);
        openSettings();
        // Keep-screen types count from 0 while the labels count from 1, so stored type 3 shows
        // textKeepScreen4.
        assertEquals(app.getString(R.string.textKeepScreen4), text(R.id.textViewKeepScreenValue));
        int[] labels = {R.string.textKeepScreen1, R.string.textKeepScreen2, R.string.textKeepScreen3, R.string.textKeepScreen4};
        // previous is the type stored by the last pass, which the reopened dialog must show
        // checked; it starts at the preset 3.
        int previous = 3;
        for (int i = 0; i < 4; i++) {
            // The dialog closes on each choice, so every pass reopens it.
            activity.findViewById(R.id.linearLayoutKeepScreenMode).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            RadioGroup group = (RadioGroup) dialog.findViewById(R.id.radio_group);
            assertEquals(4, group.getChildCount());
            RadioButton option = (RadioButton) group.getChildAt(i).findViewById(R.id.radioButton);
            assertEquals(app.getString(labels[i]), option.getText().toString());
            assertTrue(((RadioButton) group.getChildAt(previous).findViewById(R.id.radioButton)).isChecked());
            option.performClick();
            assertEquals(i, conf.getKeepScreenType());
            assertEquals(app.getString(labels[i]), text(R.id.textViewKeepScreenValue));
            assertFalse(dialog.isShowing());
            previous = i;
        }
    }

    @Test
    public void sensitivitySpinnerStoresItsLevel() throws Exception {
        conf.setSensibilityLevel(2);
        openSettings();
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
        // The spinner position is the level minus one: level 2 shows position 1, and picking
        // position 2 stores 3.
        assertEquals(1, spinner.getSelectedItemPosition());
        spinner.setSelection(2);
        AppTestSupport.runFor(300);
        assertEquals(3, conf.getSensibilityLevel());
    }

    @Test
    public void soundPickerStoresThePickedToneAndACancelGoesBackToDefault() throws Exception {
        conf.setAlertSound("");
        openSettings();
        assertFalse(sw(R.id.switchButtonSound).isChecked());
        // With no tone stored the switch is off, and turning it on starts the ringtone picker.
        sw(R.id.switchButtonSound).performClick();
        Uri tone = Uri.parse(TONE);
        shadowOf(activity).receiveResult(pickerStarted(), Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(TONE, conf.getAlertSound());
        assertEquals(RingtoneManager.getRingtone(app, tone).getTitle(app), text(R.id.textViewSoundValue));

        // Clicking the sound label reopens the picker. A cancelled result clears the tone, turns
        // the switch off and shows a toast.
        activity.findViewById(R.id.textViewSound).performClick();
        shadowOf(activity).receiveResult(pickerStarted(), Activity.RESULT_CANCELED, null);
        assertEquals("", conf.getAlertSound());
        assertFalse(sw(R.id.switchButtonSound).isChecked());
        assertEquals(SettingsFragment.DEFAULT_SOUND_TEXT, text(R.id.textViewSoundValue));
        assertEquals("Selection annulée, alerte sonore par défaut.", ShadowToast.getTextOfLatestToast());

        sw(R.id.switchButtonSound).performClick();
        // Resetting toasts lets the check below see only a toast raised by this OK result, which
        // carries no picked URI and is handled like a cancel.
        ShadowToast.reset();
        shadowOf(activity).receiveResult(pickerStarted(), Activity.RESULT_OK, new Intent());
        assertEquals("", conf.getAlertSound());
        assertEquals(SettingsFragment.DEFAULT_SOUND_TEXT, text(R.id.textViewSoundValue));
        assertEquals("Selection annulée, alerte sonore par défaut.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backToSettingsWithACustomSoundOpensNoPicker() throws Exception {
        conf.setAlertSound(TONE);
        openSettings();
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.id_log_book, 0);
        AppTestSupport.runFor(500);
        activity.onBackPressed();
        AppTestSupport.runFor(500);
        assertTrue(sw(R.id.switchButtonSound).isChecked());
        // Restoring that checked state starts no picker and leaves the tone unchanged.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(TONE, conf.getAlertSound());
    }

    @Test
    public void bluetoothOffShowsAButtonThatAsksThePermissionThenOpensBluetoothSettings() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        openSettings();
        // Bluetooth is on when the screen opens and turned off afterwards, so the 1500 ms that
        // follow must pick up the change and swap the device spinner for the button.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        AppTestSupport.runFor(1500);
        assertEquals(View.GONE, activity.findViewById(R.id.spinnerBluetooth).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonBluetooth).getVisibility());
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        // Started activities were drained first, so the next reads see only what this click
        // starts. Without BLUETOOTH_ADMIN the click requests that permission, which Robolectric
        // records as an ACTION_REQUEST_PERMISSIONS start.
        activity.findViewById(R.id.buttonBluetooth).performClick();
        assertEquals(Manifest.permission.BLUETOOTH_ADMIN, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN);
        // Once the permission is granted, the same button opens the system Bluetooth settings.
        activity.findViewById(R.id.buttonBluetooth).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void autoIconOffKeepsTheNotificationAway() throws Exception {
        openSettings();
        sw(R.id.switchButtonAutoIcon).performClick();
        // After the auto icon switch is clicked away from its stored state, pausing and stopping
        // the activity must post no notification.
        controller.pause().stop();
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void keepScreenTypeRulesTheAutomaticStart() {
        int[][] cases = {{1, 0}, {2, 0}, {2, 2}, {2, 3}};
        for (int[] c : cases) {
            conf.setStartingStatus(c[0]);
            conf.setKeepScreenType(c[1]);
            // A new activity for each case runs the start-up check again, and each start puts the
            // status back to 1.
            activity = Robolectric.buildActivity(RoadSafetyMateActivity.class).setup().get();
            boolean lit = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0;
            assertEquals("status " + c[0] + " type " + c[1], c[0] == 2 && c[1] != 2, lit);
            Intent waze = shadowOf(activity).getNextStartedActivity();
            assertEquals(c[1] == 3 ? "waze://?q=" : null, waze == null ? null : waze.getDataString());
            assertEquals(1, conf.getStartingStatus());
        }
        // Neither Waze nor an app store on the device: the automatic start still opens the app.
        shadowOf(app).checkActivities(true);
        // The keep-screen type is still 3 from the last case, so start-up tries the Waze launch
        // again. With checkActivities(true) Robolectric throws when no activity resolves, yet the
        // activity must still turn the screen on and stay open.
        conf.setStartingStatus(2);
        activity = Robolectric.buildActivity(RoadSafetyMateActivity.class).setup().get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
        assertFalse(activity.isFinishing());
    }

    private Intent pickerStarted() {
        // Each call consumes one for-result start, which must carry TONE_PICKER and the ringtone
        // picker action; receiveResult needs that intent to deliver a reply.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsFragment.TONE_PICKER, started.requestCode);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, started.intent.getAction());
        return started.intent;
    }
}
