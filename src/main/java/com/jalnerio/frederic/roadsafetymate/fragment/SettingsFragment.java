/*
 * Shows the user's preferences and writes every change straight back into the shared
 * UserConfiguration object returned by getUserConf(). onCreateView binds the views and sets each
 * switch to the opposite of its stored value. It then attaches the listeners in addListeners and
 * applies the real values, so each listener runs once and styles its icon and label. A Handler
 * checks every second whether Bluetooth is on, and switches between a paired-device spinner and a
 * button that opens the system Bluetooth settings; onDetach stops the polling. The alert sound
 * comes from the system ringtone picker, which is started with TONE_PICKER and handled in
 * onActivityResult; selectSoundActive lets the picker open only after onResume.
 */
package com.jalnerio.frederic.roadsafetymate.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnerio.frederic.roadsafetymate.R;
import com.jalnerio.frederic.roadsafetymate.activity.RoadSafetyMateActivity;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.gui.generic.EasyRadioButton;
import com.jalnerio.frederic.roadsafetymate.gui.generic.switchButton.SwitchButton;
import com.jalnerio.frederic.roadsafetymate.utils.BluetoothHelper;
import com.jalnerio.frederic.roadsafetymate.utils.FileUtils;
import com.jalnerio.frederic.roadsafetymate.utils.SensorsHelper;

import java.util.Arrays;
import java.util.List;

/**
 *  Fragment for the user preferences
 * 
 */

public class SettingsFragment extends Fragment {

    /**
     * Label shown in soundValueTextView whenever the stored alert sound is the empty string, which
     * means the default alert is used: after the sound switch is turned off or after a failed
     * pick.
     */
    public static final String DEFAULT_SOUND_TEXT = "Bip Bip (alerte par défaut)";
    /**
     * Request code sent with the ringtone picker intent; onActivityResult acts only on results
     * that carry this code.
     */
    public static final int TONE_PICKER = 7;

	private Handler timerHandler = new Handler();

	Animation animMessage = null;
	Animation animPreviousMessage = null;
	Animation animSearchGps = null;

    TextView idTextView = null;
    SwitchButton switchButtonIcon = null;
    SwitchButton switchButtonBoot = null;
    SwitchButton switchButtonSound = null;
    SwitchButton switchButtonBip = null;
    SwitchButton switchButtonFrance = null;
    TextView soundTextView = null;
    TextView soundValueTextView = null;
    ImageView imageSoundIcon = null;
    TextView bipTextView = null;
    ImageView imageBipIcon = null;
    ImageView imageAutoModeIcon = null;
    TextView autoModeTextView = null;
    TextView keepScreenTextView = null;
    TextView keepScreenValueTextView = null;
    LinearLayout keepScreenLayout = null;
    ImageView imageKeepScreenIcon = null;
    ImageView imageBootIcon = null;
    TextView bootTextView = null;
    /**
     * Decides whether turning the sound switch on opens the ringtone picker. It is false while
     * onCreateView restores the stored states, and onResume sets it to true, so only later toggles
     * by the user launch the picker.
     */
    boolean selectSoundActive = false;

    Spinner spinner = null;
    Spinner spinnerBluetooth = null;
    Button buttonBluetooth = null;
    TextView bluetoothDetailTextView = null;

    TextView franceDetailTextView = null;

    /**
     * Bluetooth state, on or off, that the current Bluetooth UI was built for. The polling
     * runnable compares it with the real state and rebuilds the options only when the two differ;
     * prepareBluetoothOptions updates it on every build.
     */
    boolean btState = true;
    /**
     * Handler that owns the self-reposting polling runnable; it is created in setBluetoothHandler
     * and its pending posts are removed in onDetach.
     */
    Handler btHandler = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view is not attached to container here because the fragment manager adds the
		// returned root view itself.
		View rootView = inflater.inflate(R.layout.settings_fragment, container,
				false);

        idTextView = ((TextView) rootView.findViewById(R.id.textViewId));

        autoModeTextView = ((TextView) rootView.findViewById(R.id.textViewAutoIcon));
        bootTextView = ((TextView) rootView.findViewById(R.id.textViewBoot));
        soundTextView = ((TextView) rootView.findViewById(R.id.textViewSound));
        soundValueTextView = ((TextView) rootView.findViewById(R.id.textViewSoundValue));
        bipTextView = ((TextView) rootView.findViewById(R.id.textViewBip));
        keepScreenTextView = ((TextView) rootView.findViewById(R.id.textViewKeepScreen));
        keepScreenValueTextView = ((TextView) rootView.findViewById(R.id.textViewKeepScreenValue));

        switchButtonIcon = ((SwitchButton) rootView.findViewById(R.id.switchButtonAutoIcon));
        switchButtonBoot = ((SwitchButton) rootView.findViewById(R.id.switchButtonBoot));
        switchButtonSound = ((SwitchButton) rootView.findViewById(R.id.switchButtonSound));
        switchButtonBip = ((SwitchButton) rootView.findViewById(R.id.switchButtonBip));
        switchButtonFrance = ((SwitchButton) rootView.findViewById(R.id.switchButtonFrance));

        imageAutoModeIcon = ((ImageView) rootView.findViewById(R.id.imageViewAutoIcon));
        imageBootIcon = ((ImageView) rootView.findViewById(R.id.imageViewBootIcon));
        imageSoundIcon = ((ImageView) rootView.findViewById(R.id.imageViewSoundIcon));
        imageBipIcon = ((ImageView) rootView.findViewById(R.id.imageViewBipIcon));
        imageKeepScreenIcon = ((ImageView) rootView.findViewById(R.id.imageViewKeepScreenIcon));
        keepScreenLayout = ((LinearLayout) rootView.findViewById(R.id.linearLayoutKeepScreenMode));

        spinner = (Spinner) rootView.findViewById(R.id.spinner);
        franceDetailTextView = (TextView) rootView.findViewById(R.id.textViewFranceDetail);
        spinnerBluetooth = (Spinner) rootView.findViewById(R.id.spinnerBluetooth);
        buttonBluetooth = (Button) rootView.findViewById(R.id.buttonBluetooth);
        bluetoothDetailTextView = (TextView) rootView.findViewById(R.id.textViewBluetoothDetail);

        ((RoadSafetyMateActivity) getActivity()).configureAsBack(RoadSafetyMateActivity.BACK_MODE);
        ((RoadSafetyMateActivity) getActivity()).setTitle("Préférences");

        // Start from the opposite states so that the listeners fire once the real states are applied
        switchButtonIcon.setChecked(!UserConfiguration.getUserConf().isDisplayAutoModeIcon());
        switchButtonBoot.setChecked(!UserConfiguration.getUserConf().isLaunchAtBoot());
        switchButtonBip.setChecked(!UserConfiguration.getUserConf().isBipEnabled());
        switchButtonFrance.setChecked(!UserConfiguration.getUserConf().isFranceEnabled());

        // Back from the back stack, onResume has already set this once: the restore below must
        // not open the picker again.
        selectSoundActive = false;

        // The stored alert sound is a ringtone URI string, and an empty string stands for the
        // default alert. Any non-empty value marks a customized sound.
        String soundName = UserConfiguration.getUserConf().getAlertSound();
        boolean customizedSound = false;
        if (soundName.length() > 0) customizedSound = true;
        // Seeded with the opposite of customizedSound, like the switches above, so that the real
        // value set after addListeners counts as a change.
        switchButtonSound.setChecked( !customizedSound, false);

        // Listeners are attached between the inverted seeding and the real values, so each
        // setChecked below is a real change and runs its listener. Example: the auto mode icon is
        // stored as true, so the switch is first set to false and then to true, and the listener
        // clears the grayscale filter. The listeners also write the value back to
        // UserConfiguration, which stores the same value again here.
        addListeners();

		switchButtonIcon.setChecked(UserConfiguration.getUserConf().isDisplayAutoModeIcon());
        switchButtonBoot.setChecked(UserConfiguration.getUserConf().isLaunchAtBoot());
        // selectSoundActive is false at this point, so turning the sound switch on only restyles
        // the label and shows the tone title; it does not launch the picker.
        switchButtonSound.setChecked( customizedSound);
        switchButtonBip.setChecked( UserConfiguration.getUserConf().isBipEnabled());
        switchButtonFrance.setChecked( UserConfiguration.getUserConf().isFranceEnabled());

        int whichScreenType = UserConfiguration.getUserConf().getKeepScreenType();
        updateKeepScreenType(whichScreenType);

		idTextView.setText("S/N : " + SensorsHelper.getDeviceId(getActivity()));

		// Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.sensibilities, R.layout.spinner_text_layout);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        // Stored sensibility levels start at 1 and spinner positions at 0. For example, level 3
        // selects position 2, the third entry, and the spinner listener adds the 1 back when it
        // saves.
        int position = UserConfiguration.getUserConf().getSensibilityLevel() - 1;
        spinner.setSelection(position);

        // Builds the Bluetooth UI right away; the poller started next waits one second before its
        // first check and then rebuilds only on a change.
        prepareBluetoothOptions();
        setBluetoothHandler();

        return rootView;
	}

    // Polls the Bluetooth state every second and refreshes the options when it changes
    public void setBluetoothHandler() {
        // Each call creates a new Handler and replaces the field, and onDetach clears only the
        // Handler held in btHandler at that time.
        btHandler = new Handler();

        btHandler.postDelayed(new Runnable() {
            public void run() {

                // compare UI state with Bluetooth state
                boolean btOn = BluetoothHelper.isBluetoothEnabled();
                // Bluetooth was turned on since the last build. prepareBluetoothOptions sets
                // btState to true, so the next tick sees no difference and does not rebuild again.
                if (btOn && !btState) {
                    prepareBluetoothOptions();
                }
                else if (!btOn && btState) {
                    // Bluetooth was turned off since the last build; the rebuild sets btState to
                    // false.
                    prepareBluetoothOptions();
                }

                // The runnable reposts itself, so it keeps running every 1000 ms until onDetach
                // removes the callbacks.
                btHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Builds either a spinner of paired devices (Bluetooth on) or a button that leads to the
     * system Bluetooth settings (Bluetooth off), shows only that one control, and records the
     * state it used in btState for the poller.
     */
    public void prepareBluetoothOptions() {

        // Bluetooth activated: list the paired devices
        if (BluetoothHelper.isBluetoothEnabled()) {

            btState = true;

            buttonBluetooth.setVisibility(View.GONE);
            spinnerBluetooth.setVisibility(View.VISIBLE);

            // A new adapter is made on each call, so the list shows the devices paired at this
            // moment.
            ArrayAdapter<String> adapterBluetooth = new ArrayAdapter<String>(getActivity(), R.layout.spinner_text_layout);
            List<String> list = BluetoothHelper.getListOfBluetoothPairedDevices();

            // Position 0 is the "no device" entry. The spinner listener treats position 0 as not
            // Bluetooth-sensitive and every later position as a device name.
            adapterBluetooth.add("Aucun (Non actif)");
            for (String item : list) {
                adapterBluetooth.add(item);
            }

            adapterBluetooth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            spinnerBluetooth.setAdapter(adapterBluetooth);

            if (UserConfiguration.getUserConf().isBluetoothSensitive()) {
                String deviceName = UserConfiguration.getUserConf().getBluetoothDevices();

                // The detail text shows the saved device name before the matching below changes
                // the selection.
                setStateNotBluetooth(true);

                // place the selected position to the device saved in conf
                int numberOfDevices = adapterBluetooth.getCount();
                // Matching ignores case and stops at the first hit. If the saved name is no longer
                // among the paired devices, this code sets no selection.
                for (int i = 0; i < numberOfDevices; ++i) {
                    String item = adapterBluetooth.getItem(i);
                    if (item.equalsIgnoreCase(deviceName)) {
                        spinnerBluetooth.setSelection(i);
                        return;
                    }
                }
            }
            else {
                spinnerBluetooth.setSelection(0); // Nothing by default
                setStateNotBluetooth(false);
            }

        }
        else {

            // Records the off state so that the poller rebuilds the options once Bluetooth is
            // turned on.
            btState = false;

            spinnerBluetooth.setVisibility(View.GONE);
            buttonBluetooth.setVisibility(View.VISIBLE);

            // The detail text still follows the saved sensitivity, so the saved device name stays
            // visible while Bluetooth is off.
            setStateNotBluetooth(UserConfiguration.getUserConf().isBluetoothSensitive());

            // A new listener is set on each rebuild and replaces the previous one.
            buttonBluetooth.setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The settings screen opens here only when
                        // FileUtils.setPermissionsBluetooth returns true. If it returns false,
                        // onRequestPermissionsResult opens the same screen once the
                        // MY_BLUETOOTH_PERMISSION request is granted.
                        if (FileUtils.setPermissionsBluetooth(SettingsFragment.this) == true ) {

                            Intent intentOpenBluetoothSettings = new Intent();
                            intentOpenBluetoothSettings.setAction(
                                    android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                            startActivity(intentOpenBluetoothSettings);
                        }
                    }
                });
        }
    }

    /**
     * Acts only on MY_BLUETOOTH_PERMISSION and ignores every other request code.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode)
        {

            case FileUtils.MY_BLUETOOTH_PERMISSION: {
                // An empty grantResults array, as for an interrupted request, is handled like a
                // denial and shows the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Intent intentOpenBluetoothSettings = new Intent();
                    intentOpenBluetoothSettings.setAction(
                            android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(intentOpenBluetoothSettings);
                } else {

                    Toast.makeText(getActivity(), "Vous devez autoriser l'accès Bluetooth.", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Changes only the detail text and its colour; the configuration is left as it is. When true,
     * it shows the device name currently saved in UserConfiguration.
     */
    public void setStateNotBluetooth(boolean _sensitive) {

        if (_sensitive) {

            String deviceName = UserConfiguration.getUserConf().getBluetoothDevices();

            bluetoothDetailTextView.setText("Appareil : " + deviceName);
            bluetoothDetailTextView.setTextColor(getResources().getColor(R.color.app_second_action));
        }
        else {

            bluetoothDetailTextView.setText("Sélectionner le bluetooth du véhicule");
            bluetoothDetailTextView.setTextColor(getResources().getColor(R.color.app_dark_gray));
        }
    }

	@Override
	public void onResume() {
		super.onResume();

		((RoadSafetyMateActivity) getActivity())
				.selectNavDrawerMenuItem(R.id.id_settings);

        // Set after onCreateView has restored the switches, so from now on turning the sound
        // switch on opens the ringtone picker.
        selectSoundActive = true;

	}

    @Override
    public void onDetach() {
        super.onDetach();

        // Removes every pending polling post so that the runnable stops rebuilding views after
        // detach. The null check is needed because btHandler is only created during onCreateView.
        if (btHandler != null) {
            btHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Each switch listener restyles its icon and label and then saves the checked state. The sound
     * switch differs: it saves only when turned off, by storing an empty string, and a chosen
     * sound is saved in onActivityResult.
     */
    public void addListeners() {

        switchButtonIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean status) {

                if (status) {

                    // On state: an identity ColorMatrix leaves the colours unchanged and alpha 255
                    // makes the icon fully opaque. The off branch uses saturation 0 for grayscale
                    // and alpha 156 to dim it.
                    imageAutoModeIcon.clearColorFilter();

                    ColorMatrix matrix = new ColorMatrix();
                    ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                    imageAutoModeIcon.setColorFilter(cf);
                    imageAutoModeIcon.setAlpha(255);

                    autoModeTextView.setTextColor(getResources().getColor(R.color.app_second_action));
                }
                else {

                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);               // 100% desaturation = grayscale
                    ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                    imageAutoModeIcon.setColorFilter(cf);
                    imageAutoModeIcon.setAlpha(156);

                    autoModeTextView.setTextColor(getResources().getColor(R.color.app_dark_gray));
                }
                // Reads isChecked() instead of status; inside this listener both hold the same
                // value.
                UserConfiguration.getUserConf().setDisplayAutoModeIcon(switchButtonIcon.isChecked());
            }
        });

        switchButtonBoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean status) {

                if (status) {

                    // Same on/off styling as the auto mode icon, except that the active label uses
                    // the primary colour.
                    imageBootIcon.clearColorFilter();

                    ColorMatrix matrix = new ColorMatrix();
                    ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                    imageBootIcon.setColorFilter(cf);
                    imageBootIcon.setAlpha(255);

                    bootTextView.setTextColor(getResources().getColor(R.color.app_primary));
                }
                else {

                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);               // 100% desaturation = grayscale
                    ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                    imageBootIcon.setColorFilter(cf);
                    imageBootIcon.setAlpha(156);

                    bootTextView.setTextColor(getResources().getColor(R.color.app_dark_gray));
                }

                // Saves whether the app should be launched at boot.
                UserConfiguration.getUserConf().setLaunchAtBoot(switchButtonBoot.isChecked());
            }
        });

        switchButtonSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean status) {

                if (status) {

                    imageSoundIcon.clearColorFilter();

                    ColorMatrix matrix = new ColorMatrix();
                    ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);

                    // Shows the title of the stored sound. With an empty stored sound it does
                    // nothing and leaves the label text as it was.
                    setToneTitle();

                    setTextViewSoundStyle();

                    // True only after onResume, so opening the screen restores a customized sound
                    // without launching the picker.
                    if (selectSoundActive == true) {
                        selectSound();
                    }

                }
                else {

                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);               // 100% desaturation = grayscale
                    ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);

                    soundTextView.setTextColor(getResources().getColor(R.color.app_dark_gray));
                    soundValueTextView.setTextColor(getResources().getColor(R.color.app_black));

                    // The empty string is the default-sound marker that onCreateView and
                    // setToneTitle check.
                    UserConfiguration.getUserConf().setAlertSound("");

                    soundValueTextView.setText(DEFAULT_SOUND_TEXT);

                    // Swaps the underline style for a span whose drawing turns underlining off.
                    setTextUnderline(soundTextView, false);
                }
            }
        });

        switchButtonBip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean status) {

                if (status) {

                    // Same on/off styling as the boot icon, for the bip option.
                    imageBipIcon.clearColorFilter();

                    ColorMatrix matrix = new ColorMatrix();
                    ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                    imageBipIcon.setColorFilter(cf);
                    imageBipIcon.setAlpha(255);

                    bipTextView.setTextColor(getResources().getColor(R.color.app_primary));
                }
                else {

                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);               // 100% desaturation = grayscale
                    ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                    imageBipIcon.setColorFilter(cf);
                    imageBipIcon.setAlpha(156);

                    bipTextView.setTextColor(getResources().getColor(R.color.app_dark_gray));
                }

                // Saves the bip preference from the switch's current state.
                UserConfiguration.getUserConf().setBipEnabled(switchButtonBip.isChecked());
            }
        });

        switchButtonFrance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean status) {

                if (status) {

                    // INVISIBLE, used in the off branch, keeps the detail text's space in the
                    // layout, so the rows below do not move when the switch changes.
                    franceDetailTextView.setVisibility(View.VISIBLE);
                }
                else {

                    franceDetailTextView.setVisibility(View.INVISIBLE);
                }
                UserConfiguration.getUserConf().setFranceEnabled(switchButtonFrance.isChecked());
            }
        });

        keepScreenLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // A new dialog is built on each tap, with one radio button per keep-screen option.
                final Dialog dialog = new Dialog(getActivity());

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                // The order here must match getSelectedPosition and updateKeepScreenType:
                // positions 0 to 3 stand for SHOW_SCREEN_ON_ALERT, LOCK_SCREEN_ON, NO_SCREEN_FOCUS
                // and NO_SCREEN_FOCUS_WAZE.
                List<String> options = Arrays.asList(getString(R.string.textKeepScreen1),
                        getString(R.string.textKeepScreen2),
                        getString(R.string.textKeepScreen3),
                        getString(R.string.textKeepScreen4));

                LayoutInflater inflater = getActivity().getLayoutInflater();

                dialog.setContentView(R.layout.radio_button_list_adapter_layout);

                RadioGroup mRadioGroup = (RadioGroup)dialog.findViewById(R.id.radio_group);

                TextView alertTitle = (TextView)dialog.findViewById(R.id.alertTitle);

                // The title is set only when the dialog layout provides that view.
                if (alertTitle != null) alertTitle.setText("Choisir une option d'écran");

                for (int i = 0; i < options.size(); i++)
                {
                    View view = inflater.inflate(R.layout.alert_dialog_choice_custom_list_item,
                            mRadioGroup, false);
                    EasyRadioButton radioButton = (EasyRadioButton) view.findViewById(R.id.radioButton);

                    radioButton.setText(options.get(i));
                    // The position is stored on the button so that its click handler can read it
                    // back without searching the group.
                    radioButton.setIndex(i);

                    // Pre-checks the option matching the stored keep-screen type;
                    // getSelectedPosition reads the configuration again on every pass.
                    if (i == getSelectedPosition() ) {

                        radioButton.setChecked(true);
                    }

                    // Each option is its own inflated item layout whose first child is the radio
                    // button; the group listener below depends on this structure.
                    mRadioGroup.addView(view);
                    radioButton.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // Saves the chosen option and updates the value label, then closes the
                            // dialog.
                            updateKeepScreenType( ((EasyRadioButton)v).getIndex() );
                            dialog.dismiss();
                        }
                    });
                }

                dialog.show();

                // The group listener is attached only after this call, so clearing the check here
                // cannot run updateKeepScreenType.
                mRadioGroup.clearCheck();

                mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(RadioGroup rGroup, int checkedId)
                    {
                        // Finds the checked position by comparing checkedId with the first child
                        // of each item. The casts require every child of the group to be a
                        // LinearLayout that holds the radio button first.
                        int childCount = rGroup.getChildCount();
                        for (int i = 0; i < childCount; i++)
                        {
                            RadioButton btn = (RadioButton) ((LinearLayout) rGroup.getChildAt(i)).getChildAt(0);
                            if (btn.getId() == checkedId)
                            {
                                updateKeepScreenType(i);
                                dialog.dismiss();
                            }
                        }
                    }
                });
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Converts the position back to a level; position 0 is saved as level 1.
                UserConfiguration.getUserConf().setSensibilityLevel(pos + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spinnerBluetooth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 is "Aucun (Non actif)", the others are the paired devices.
                if (pos > 0) {
                    // A device name is saved only for a real device. Choosing position 0 keeps the
                    // previously saved name and only clears the sensitivity flag.
                    UserConfiguration.getUserConf().setBluetoothDevices((String) parent.getItemAtPosition(pos));
                }
                UserConfiguration.getUserConf().setBluetoothSensitive(pos > 0);
                setStateNotBluetooth(pos > 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Converts the stored keep-screen constant to its dialog position. A value that matches no
     * case gives position 0.
     */
    public int getSelectedPosition() {
        int optionValue = UserConfiguration.getUserConf().getKeepScreenType();
        int selectedPosition = 0;

        switch (optionValue) {
            case UserConfiguration.SHOW_SCREEN_ON_ALERT:
                selectedPosition = 0;
                break;
            case UserConfiguration.LOCK_SCREEN_ON:
                selectedPosition = 1;
                break;
            case UserConfiguration.NO_SCREEN_FOCUS:
                selectedPosition = 2;
                break;
            case UserConfiguration.NO_SCREEN_FOCUS_WAZE:
                selectedPosition = 3;
                break;
        }
        return selectedPosition;
    }

    /**
     * Reverse of getSelectedPosition: saves the constant for a position and shows its label. A
     * value outside 0 to 3 changes nothing.
     */
    public void updateKeepScreenType(int _which) {

        if (_which == 0) {

            UserConfiguration.getUserConf().setKeepScreenType(UserConfiguration.SHOW_SCREEN_ON_ALERT);
            keepScreenValueTextView.setText(getString(R.string.textKeepScreen1));
        }
        else
        if (_which == 1) {

            UserConfiguration.getUserConf().setKeepScreenType(UserConfiguration.LOCK_SCREEN_ON);
            keepScreenValueTextView.setText(getString(R.string.textKeepScreen2));
        }
        else
        if (_which == 2) {

            UserConfiguration.getUserConf().setKeepScreenType(UserConfiguration.NO_SCREEN_FOCUS);
            keepScreenValueTextView.setText(getString(R.string.textKeepScreen3));
        }
        else
        if (_which == 3) {

            UserConfiguration.getUserConf().setKeepScreenType(UserConfiguration.NO_SCREEN_FOCUS_WAZE);
            keepScreenValueTextView.setText(getString(R.string.textKeepScreen4));
        }
    }

    public void selectSound() {

        // The current default alarm tone is passed to the picker so that it appears as the
        // existing choice.
        Uri currentTone = RingtoneManager.getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM);

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Choisir un son");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentTone);
        // The picker lists a default entry but no silent entry.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);

        // The picker is started from the host activity, so its result reaches this fragment's
        // onActivityResult only if the activity passes it on.
        getActivity().startActivityForResult(intent, TONE_PICKER);
    }

    /**
     * Gives both sound labels the action colour, underlines the title, and makes the title reopen
     * the picker when tapped. The sound switch listener and setToneTitle call it whenever a custom
     * sound is active.
     */
    public void setTextViewSoundStyle() {

        int color = getResources().getColor(R.color.app_action_color);
        soundTextView.setTextColor(color);
        soundValueTextView.setTextColor(color);

        setTextUnderline(soundTextView, true);

        // Each call sets a new click listener in place of the previous one.
        soundTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                selectSound();
            }
        });
    }

    /**
     * Copies the label's current text into a SpannableString and puts one span over its whole
     * length, then sets the result back on the view.
     */
    public void setTextUnderline(TextView _textView, boolean _underline) {

        SpannableString spanString = new SpannableString(_textView.getText());
        if (_underline) {

            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        }
        else {
            // MyClickableSpan's updateDrawState turns underlining off for its range; its onClick
            // does nothing.
            spanString.setSpan(new MyClickableSpan("" + _textView.getText()), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        _textView.setText(spanString);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results with any other request code are ignored.
        if (requestCode == TONE_PICKER) {

            boolean failedSound = false;

            // A result with no data counts as a failed pick.
            if (data == null) {

                failedSound = true;
            }
            else {

                Uri uri = data.getParcelableExtra( RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // No picked URI, or a ringtone that cannot be opened, counts as a cancelled pick.
                Ringtone ringtone = (uri != null) ? RingtoneManager.getRingtone(getActivity(), uri) : null;

                if (ringtone != null) {

                    String soundName = ringtone.getTitle(getActivity());
                    // The URI string is stored, not the title; setToneTitle later parses it to
                    // show the title again.
                    String ringTonePath = uri.toString();

                    UserConfiguration.getUserConf().setAlertSound(ringTonePath);

                    soundValueTextView.setText(soundName);
                }
                else {

                    failedSound = true;
                }
            }

            // A failed pick restores the default: empty stored sound, default label, grey and
            // black text colours, sound switch off and no underline.
            if ( failedSound == true) {

                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);               // 100% desaturation = grayscale
                ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                soundTextView.setTextColor(getResources().getColor(R.color.app_dark_gray));
                soundValueTextView.setTextColor(getResources().getColor(R.color.app_black));

                UserConfiguration.getUserConf().setAlertSound("");

                Toast.makeText(getActivity(), "Selection annulée, alerte sonore par défaut.", Toast.LENGTH_SHORT).show();

                switchButtonSound.setChecked(false);

                soundValueTextView.setText(DEFAULT_SOUND_TEXT);

                setTextUnderline(soundTextView, false);
            }
        }
    }

    /**
     * Reads the stored URI and shows the title of its ringtone. A non-empty title turns the switch
     * on and applies the active style. Any exception is caught and ignored, including getTitle
     * called on a null ringtone, and the label then keeps its earlier text.
     */
    public void setToneTitle() {

        String uriAsString = UserConfiguration.getUserConf().getAlertSound();

        // An empty stored value means the default sound, and nothing is changed.
        if (uriAsString.length() > 0) {

            try {

                Uri uri = Uri.parse(uriAsString);
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
                String soundName = ringtone.getTitle(getActivity());
                 soundValueTextView.setText(soundName);

                // Is set
                if (soundName.length() > 0) {
                    switchButtonSound.setChecked(true, false);
                    setTextViewSoundStyle();
                }
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Span that accepts clicks without doing anything and draws its text without underlining;
     * setTextUnderline uses it for the sound title when the default sound is active.
     */
    class MyClickableSpan extends ClickableSpan {

        String clicked;

        public MyClickableSpan(String string) {

            clicked = string;
        }

        @Override
        public void onClick(View widget) {
        }

        @Override
        public void updateDrawState(TextPaint ds) { // override updateDrawState
            ds.setUnderlineText(false); // set to false to remove underline
        }
    }
}
