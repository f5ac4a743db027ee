/*
 * Main screen activity. It shows one fragment at a time in the content frame, behind a navigation
 * drawer and a toolbar, and ties the app's lifecycle to the user configuration, the log book, the
 * GPS helper and the notification. onCreate loads the configuration, finishes at once for a CLOSE
 * intent, builds the drawer and toolbar, selects the home entry to show the dashboard, loads POI
 * files in the background and applies the auto-start screen rules. Drawer choices and the display
 * methods all go through showFragment, which records lastFragmentTag, currentFragment and
 * contextMenu. onCreateOptionsMenu then rebuilds the toolbar menu from menuMode. Back navigation
 * pops the fragment back stack, or asks for exit confirmation once the stack is empty.
 */
package com.jalnerio.frederic.roadsafetymate.activity;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationListener;
import com.jalnerio.frederic.roadsafetymate.R;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBook;
import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBookTrip;
import com.jalnerio.frederic.roadsafetymate.business.poi.PoiManager;
import com.jalnerio.frederic.roadsafetymate.business.purchase.PurchaseHelper;
import com.jalnerio.frederic.roadsafetymate.business.webservice.SendEventTask;
import com.jalnerio.frederic.roadsafetymate.detection.SpeedAndLocationMonitoringState;
import com.jalnerio.frederic.roadsafetymate.fragment.CarLocationMapFragment;
import com.jalnerio.frederic.roadsafetymate.fragment.DashboardFragment;
import com.jalnerio.frederic.roadsafetymate.fragment.LogBookFragment;
import com.jalnerio.frederic.roadsafetymate.fragment.LogBookUpdatableFragment;
import com.jalnerio.frederic.roadsafetymate.fragment.MapLocationFragment;
import com.jalnerio.frederic.roadsafetymate.fragment.SettingsFragment;
import com.jalnerio.frederic.roadsafetymate.gps.ActivityRecognizerHelper;
import com.jalnerio.frederic.roadsafetymate.gps.GpsSpeedAndStatusHelper;
import com.jalnerio.frederic.roadsafetymate.gui.DialogBuilderHelper;
import com.jalnerio.frederic.roadsafetymate.scheduler.NotificationHelper;
import com.jalnerio.frederic.roadsafetymate.utils.FileUtils;
import com.jalnerio.frederic.roadsafetymate.utils.FirebaseHelper;
import com.jalnerio.frederic.roadsafetymate.utils.RoadSafetyMateLogger;
import com.jalnerio.frederic.roadsafetymate.utils.SensorsHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * isRunning fulfils CorpActivityControlled. The item-selection callbacks serve the log book period
 * spinner that displayDropDownMenu places in the toolbar.
 */
public class RoadSafetyMateActivity extends AppCompatActivity implements CorpActivityControlled, AdapterView.OnItemSelectedListener {

    public static final int NO_MENU = 2;
    public static final int MAP_MENU = 1;
    public static final int GENERAL_MENU = 0;
    /**
     * Values for menuMode. BACK_MODE, NAV_LOG_BOOK_MODE and SINGLE_TRIP_LOG_BOOK_MODE make the
     * toolbar navigation icon act as back. NAV_DRAWER_MODE is the only mode whose options menu is
     * inflated from contextMenu.
     */
    public static final int BACK_MODE = 2;
    public static final int NAV_DRAWER_MODE = 1;
    public static final int NAV_LOG_BOOK_MODE = 3;
    public static final int SINGLE_TRIP_LOG_BOOK_MODE = 4;
    public static final int ID_1 = 1;
    /**
     * Assigned on the LoadPoiTask background thread, so it can still be null while onCreate is
     * running.
     */
    private static PoiManager poiManager = null;
    /**
     * True between onStart and onStop; isRunning reports it, and because it is static the value
     * outlives the instance.
     */
    static boolean active = false;

    /**
     * Set in onCreate and finished again from onDestroy.
     */
    static public AppCompatActivity activity = null;
    int welcomeFragmentId = 0;
    private ActionBarDrawerToggle actionBarDrawerToggle = null;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private NavigationView navigationView;
    private LinearLayout headerLayout = null;
    private Toolbar myActionBar;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private TextView headerTextVersion = null;
    public TextView headerTextUserStatus = null;
    PurchaseHelper ph = null;
    private Drawable mActionBarBackgroundDrawable;
    private String[] menuItemsAsString;
    private String[] mComplements;
    private SimpleAdapter mAdapter;
    private MenuItem exitMenuItem;
    private MenuItem generateKmlMenuItem;
    private MenuItem flightInfoMenuItem;
    private MenuItem homeMenuItem;
    private MenuItem aboutMenuItem;
    private List<HashMap<String, String>> mList;
    private Stack<Fragment> fragmentStack;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The user configuration is initialised before anything else in onCreate reads it.
        UserConfiguration.getUserConf().initializeUserConf(this);
        super.onCreate(savedInstanceState);
        // A CLOSE intent has already removed the notification and alarms inside
        // checkIfStopIsRequested. Returning here keeps the layout, drawer and background tasks
        // from being set up on an activity that is finishing.
        if (checkIfStopIsRequested()) {
            finish();
            return;
        }
        setContentView(R.layout.homepage_activity);
        activity = this;

        mTitle = mDrawerTitle = getResources().getString(R.string.app_name);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // set a custom shadow that overlays the main content when the drawer
        // opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        navigationView = (NavigationView) findViewById(R.id.navigation_view);


        // The drawer header is header view 0; it holds the user status and version labels.
        View header = navigationView.getHeaderView(0);
        headerTextUserStatus = (TextView) header.findViewById(R.id.textViewUserStatus);
        headerTextVersion = (TextView) header.findViewById(R.id.textViewNavHeaderVersion);
        // The layout may lack the version label, so it is only filled in when it is found.
        if (headerTextVersion != null)
            headerTextVersion.setText("v" + FileUtils.getVersionAsString(this));
        addMenuItemListener();


        myActionBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myActionBar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // An alpha of 00 makes this colour fully transparent, so the toolbar draws no background
        // of its own.
        mActionBarBackgroundDrawable = new ColorDrawable(Color.parseColor("#00ff0000"));

        getSupportActionBar().setBackgroundDrawable(mActionBarBackgroundDrawable);
        getSupportActionBar().setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#00ff0000")));

        // Both drawer callbacks only delegate to the base toggle.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, myActionBar,
                R.string.app_name,
                R.string.app_name) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // This listener fires while the drawer indicator is disabled. Only the three back-like
        // modes turn the click into onBackPressed; in any other mode the click does nothing.
        actionBarDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuMode == BACK_MODE || menuMode == NAV_LOG_BOOK_MODE || menuMode == SINGLE_TRIP_LOG_BOOK_MODE) {
                    onBackPressed();
                }
            }
        });
        // The drawer indicator starts hidden; configureAsNavDrawer turns it on.
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);

        mDrawerLayout.setDrawerListener(actionBarDrawerToggle);

        // syncState aligns the toggle icon with the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();

        // This runs the listener registered by addMenuItemListener earlier, so it must come after
        // that call. With lastFragmentTag still empty, the id_home branch shows a
        // DashboardFragment without a back-stack entry.
        navigationView.getMenu().performIdentifierAction(R.id.id_home, 0);

        FileUtils.prepareDedicatedPath();


        // POI loading runs off the UI thread. onCreate does not wait for it to finish.
        LoadPoiTask task = new LoadPoiTask();

        task.execute(getAssets());

        // A starting status of 2 marks an automatic start. It is reset to 1 straight away, so
        // later normal launches are not treated as automatic.
        startedInAutoMode = UserConfiguration.getUserConf().getStartingStatus() == 2;
        UserConfiguration.getUserConf().setStartingStatus(1);
        // In the two no-screen-focus modes the screen is left alone here. Otherwise an automatic
        // start wakes the screen.
        if (UserConfiguration.getUserConf().getKeepScreenType() == UserConfiguration.NO_SCREEN_FOCUS || UserConfiguration.getUserConf().getKeepScreenType() == UserConfiguration.NO_SCREEN_FOCUS_WAZE) {

        } else if (startedInAutoMode) {

            turnScreenOn();
        }

        // In the no-screen-focus modes an automatic start sends the task to the background. For
        // NO_SCREEN_FOCUS_WAZE it also calls launchWaze and turns the screen on with force=true,
        // which bypasses the mode check inside turnScreenOn.
        if (UserConfiguration.getUserConf().getKeepScreenType() == UserConfiguration.NO_SCREEN_FOCUS || UserConfiguration.getUserConf().getKeepScreenType() == UserConfiguration.NO_SCREEN_FOCUS_WAZE) {
            if (startedInAutoMode) {
                UserConfiguration.getUserConf().setStartingStatus(1);
                moveTaskToBack(true);

                if (UserConfiguration.getUserConf().getKeepScreenType() == UserConfiguration.NO_SCREEN_FOCUS_WAZE) {
                    launchWaze();
                    turnScreenOn(true);
                }

            }
        }

        // Reset to true on each creation; exitApp's confirm path resets it too.
        firstLocation = true;
        FirebaseHelper.sendEventAppCyle(this);
    }

    /**
     * Opens the waze: URI. If no app handles it, it opens the app-store listing instead; if that
     * also has no handler, the exception is swallowed and nothing opens.
     */
    public void launchWaze() {
        try {
            String url = "waze://?q=";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Intent intent =
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Neither Waze nor an app store is installed: the app stays open without them.
            }
        }
    }


    @Override
    public void onDestroy() {
        // Marks the app as not running, resets the starting status and closes and clears the
        // LogBook singleton. getSpeedAndStatusHelper creates a helper first if none exists, so the
        // GPS unsubscribe always has a target.
        super.onDestroy();
        UserConfiguration.getUserConf().setAppIsRunning(false);
        UserConfiguration.getUserConf().setStartingStatus(1);

        LogBook.getLogBook().closeLogBook();
        LogBook.getLogBook().logBookWasRead = false;
        LogBook.getLogBook().cleanInstance();
        getSpeedAndStatusHelper().unSubscribeGPS();
        RoadSafetyMateLogger.logTofile("ACTIVITY DASHBOARD", "onDestroy()");

        try {
            // The static reference is finished as well; any exception, including one from a null
            // reference, is ignored.
            activity.finish();
        } catch (Exception e) {

        }

    }

    public void goBackStarter() {
        Intent myIntent = new Intent(this, StarterActivity.class);
        startActivity(myIntent);
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only tone-picker results are handled, and they are forwarded to whichever attached
        // fragment carries the "settings" tag. Other request codes are ignored here.
        if (requestCode == SettingsFragment.TONE_PICKER) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {

                if ("settings".equals(fragment.getTag())) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle must be told about configuration changes so its icon and state stay
        // consistent.
        actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (actionBarDrawerToggle.onOptionsItemSelected(item)) {

            return true;
        }
        // Handle your other action bar items...
        if (item.getItemId() == R.id.action_exit) {
            // exitApp only opens a confirmation dialog; the actual shutdown happens in its
            // positive callback.
            exitApp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Monitoring state, set from outside through setState. Any value other than
     * AWAY_FROM_ZONE_STATE blocks the car location, log book and settings entries.
     */
    int state = SpeedAndLocationMonitoringState.AWAY_FROM_ZONE_STATE;
    File csvFile = null;

    /**
     * Hiding the drawer indicator routes toolbar icon clicks to the navigation click listener.
     * Invalidating the menu lets onCreateOptionsMenu rebuild it for the new mode.
     */
    public void configureAsBack(int _menuMode) {
        menuMode = _menuMode;
        if (actionBarDrawerToggle != null)
            actionBarDrawerToggle.setDrawerIndicatorEnabled(false);

        supportInvalidateOptionsMenu();
    }

    public void configureAsNavDrawer() {
        menuMode = NAV_DRAWER_MODE;
        if (actionBarDrawerToggle != null)
            actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
        supportInvalidateOptionsMenu();
    }

    public void addMenuItemListener() {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // NavigationView marks the item as selected only when this returns true. It
                // becomes false only when home is chosen while home is already shown.
                boolean result = true;
                // Flips the item's checked state on each tap.
                if (menuItem.isChecked())
                    menuItem.setChecked(false);
                else menuItem.setChecked(true);
                //Closing drawer on item click
                mDrawerLayout.closeDrawers();

                //Check to see which item was being clicked and perform appropriate action
                switch (menuItem.getItemId()) {

                    case R.id.id_car_location:
                        // While an alert is under way, a toast refuses the action instead of
                        // opening the map.
                        if (state != SpeedAndLocationMonitoringState.AWAY_FROM_ZONE_STATE) {
                            Toast.makeText(RoadSafetyMateActivity.this, "Alerte en cours, fonction indisponible.", Toast.LENGTH_SHORT).show();
                        } else {
                            displayCarLocationMapFragment();
                        }
                        break;
                    case R.id.id_bug:
                        // Builds a bug-report mail with the current year's log file attached. For
                        // example, version 1.2 and report index 5 give the subject "[<app name>
                        // v1.2] - Report #5", and the body carries the device id.
                        String appName = getResources().getString(R.string.app_name);
                        String version = FileUtils.getVersionAsString(RoadSafetyMateActivity.this);
                        String fullAppName = appName + " v" + version;
                        int reportIndex = UserConfiguration.getUserConf().getReportIndex();
                        int year = RoadSafetyMateLogger.getYear();
                        File logFile = RoadSafetyMateLogger.getLogFile(year);

                        FileUtils.sendMail(logFile, "[" + fullAppName + "] - Report #" + reportIndex, "Déclaration de bug ID=\"" + SensorsHelper.getDeviceId(getApplicationContext()) + "\"",  RoadSafetyMateActivity.this, null);
                        break;
                    case R.id.id_home:
                        Fragment fragment = null;
                        // Home is not rebuilt when it is already the last shown fragment. It is
                        // shown without a back-stack entry, so it becomes the root.
                        if (!lastFragmentTag.equalsIgnoreCase("home")) {
                            fragment = new DashboardFragment();
                            welcomeFragmentId = fragment.getId();
                            menuMode = NAV_DRAWER_MODE;

                            showFragment(R.id.content_frame, fragment, "home", false);
                        } else {
                            result = false;
                        }
                        break;
                    case R.id.id_log_book:
                        if (state != SpeedAndLocationMonitoringState.AWAY_FROM_ZONE_STATE) {
                            Toast.makeText(RoadSafetyMateActivity.this, "Alerte en cours, fonction indisponible.", Toast.LENGTH_SHORT).show();
                        } else {
                            // The log book is pushed onto the back stack so that back returns to
                            // the previous fragment.
                            if (!lastFragmentTag.equalsIgnoreCase("log_book")) {
                                fragment = new LogBookFragment();
                                menuMode = NAV_LOG_BOOK_MODE;

                                showFragment(R.id.content_frame, fragment, "log_book", true);
                            }
                        }
                        break;
                    case R.id.id_settings:
                        if (state != SpeedAndLocationMonitoringState.AWAY_FROM_ZONE_STATE) {
                            Toast.makeText(RoadSafetyMateActivity.this, "Alerte en cours, fonction indisponible.", Toast.LENGTH_SHORT).show();
                        } else {
                            // Settings uses BACK_MODE, so its toolbar icon acts as back and no
                            // options menu is inflated.
                            if (!lastFragmentTag.equalsIgnoreCase("settings")) {
                                fragment = new SettingsFragment();
                                menuMode = BACK_MODE;

                                showFragment(R.id.content_frame, fragment, "settings", true);
                            }
                        }
                        break;
                    default:
                        break;

                }
                return result;

            }
        });
    }

    public void displayCarLocationMapFragment() {
        Fragment fragment = new CarLocationMapFragment();
        menuMode = BACK_MODE;

        // The tag is the concatenation "car_location_fragmentlog_book_map". That is also the name
        // of its back-stack entry.
        showFragment(R.id.content_frame, fragment, "car_location_fragment" + "log_book_map", true);
    }

    /**
     * Shows the map for the whole log book. NAV_LOG_BOOK_MODE makes onCreateOptionsMenu add the
     * period spinner.
     */
    public void displayMapFragment() {
        Fragment fragment = new MapLocationFragment();
        menuMode = NAV_LOG_BOOK_MODE;
        ((MapLocationFragment) fragment).setIsSingleTrip(false);
        showFragment(R.id.content_frame, fragment, "log_book_map", true);
    }

    /**
     * Shows the map for one trip. In SINGLE_TRIP_LOG_BOOK_MODE the options menu is cleared and no
     * spinner is added.
     */
    public void displayMapFragmentSingleTrip(LogBookTrip _trip) {
        Fragment fragment = new MapLocationFragment();
        menuMode = SINGLE_TRIP_LOG_BOOK_MODE;
        ((MapLocationFragment) fragment).setIsSingleTrip(true);
        ((MapLocationFragment) fragment).setTrip(_trip);
        showFragment(R.id.content_frame, fragment, "log_book_map", true);
    }


    /**
     * Unchecks every drawer item and then checks _id. _id must exist in the drawer menu, because
     * findItem's result is used without a null check.
     */
    public void selectNavDrawerMenuItem(int _id) {
        if (navigationView != null) {
            Menu _menu = navigationView.getMenu();
            if (_menu != null) {
                for (int itemIndex = 0; itemIndex < _menu.size(); itemIndex++)
                    _menu.getItem(itemIndex).setChecked(false);

                _menu.findItem(_id).setChecked(true);


            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();

        // contextMenu is the menu resource last passed to showFragment. Every other mode clears
        // the menu, and log book mode then adds the spinner.
        if (menuMode == NAV_DRAWER_MODE) {
            inflater.inflate(contextMenu, menu);
        } else {
            menu.clear();
            if (menuMode == NAV_LOG_BOOK_MODE)
                displayDropDownMenu(menu);
        }
        return true;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stores the title and sets it on the support toolbar.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    /**
     * A null item is ignored, so menu items that were never looked up can be passed in.
     */
    public void hideShowMenu(MenuItem _menuItem, boolean _visible) {
        if (_menuItem != null)
            _menuItem.setVisible(_visible);
    }

    /**
     * The stored filter index selects the spinner's starting entry. It must be a valid position in
     * the log_book_periods array.
     */
    public void displayDropDownMenu(Menu _menu) {
        getSupportActionBar().setTitle("Journal");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.log_book_spinner_menu, _menu);
        MenuItem item = _menu.findItem(R.id.periods_spinner);
        Spinner spinner = (Spinner) MenuItemCompat.getActionView(item);
        spinner.setOnItemSelectedListener(this);
        ArrayAdapter<CharSequence> mSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.log_book_periods, R.layout.spinner_text_layout);
        mSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(mSpinnerAdapter);
        spinner.setSelection(UserConfiguration.getUserConf().getLastLogBookFilterIndex());
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int _position, long id) {

        // _position indexes the log_book_periods array. It is stored both as the log book filter
        // and in the configuration, so the spinner can restore it next time.
        LogBook.getLogBook().setPeriodFilter(_position);
        UserConfiguration.getUserConf().setLastLogBookFilterIndex(_position);
        try {
            // If the current fragment is not a LogBookUpdatableFragment, the cast throws and is
            // ignored; only the filter is updated.
            LogBookUpdatableFragment fragment = (LogBookUpdatableFragment) currentFragment;
            fragment.updateList();
        } catch (Exception e) {
        }
        return;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        return;
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    // ///////////////////////////////:
    // FRAG
    public void showFragment(int contentId, Fragment fragment, String tag, boolean backstack) {
        // Uses the standard action bar menu as the menu for the new fragment.
        showFragment(contentId, fragment, tag, backstack, R.menu.actionbar_menu);
    }

    public void showFragment(int contentId, Fragment fragment, String tag, boolean backstack,
                             int _menu) {
        // Read by onCreateOptionsMenu when the menu is rebuilt below.
        contextMenu = _menu;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Both branches replace the content. With backstack, the entry is named by the tag so that
        // onBackPressed can read the names back.
        if (backstack) {
            transaction.replace(contentId, fragment, tag);
            transaction.addToBackStack(tag);
        } else {
            transaction.replace(contentId, fragment, tag);
        }
        // The tags are recorded when the transaction is scheduled, before it actually runs.
        lastFragmentTag = tag;
        currentFragment = fragment;
        // commitAllowingStateLoss lets this run even after the activity state has been saved, at
        // the cost of the change possibly not being restored.
        transaction.commitAllowingStateLoss();
        // Triggers onCreateOptionsMenu so the menu follows the new menuMode and contextMenu.
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // Set by exitApp's confirm path and exitAppWithoutNotification. Here back closes the
        // activity instead of navigating.
        if (exitAppRequested) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.popBackStack();
            finish();
        } else {

            // While lockMode is set, back only shows a toast.
            if (getLockMode()) {
                Toast.makeText(this, "Working...", Toast.LENGTH_SHORT).show();

            } else {
                FragmentManager fm = getSupportFragmentManager();
                int count = fm.getBackStackEntryCount();
                if (count > 0) {
                    // With back-stack entries [log_book, settings], count is 2: currentFragmentTag
                    // becomes "settings" and lastFragmentTag "log_book". With a single entry,
                    // index -1 throws and lastFragmentTag becomes empty.
                    int index = count - 1;

                    try {
                        currentFragmentTag = fm.getBackStackEntryAt(index).getName();
                        lastFragmentTag = fm.getBackStackEntryAt(count - 2).getName();
                    } catch (Exception e) {
                        lastFragmentTag = "";
                    }


                    fm.popBackStack();

                    // On récupère une nouvelle transaction qui sera considérée comme le nouvel état.
                    fm.beginTransaction().commit();
                } else {
                    // With an empty back stack, back leads to the exit confirmation.
                    exitApp();
                }
            }
        }

    }

    /**
     * Setting the flag before finish keeps onStop from posting the active notification.
     */
    public void exitAppWithoutNotification() {
        exitAppRequested = true;
        finish();
    }


    /**
     * Cancels the app's notification using the same id that NotificationHelper uses.
     */
    public void removeNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) mNotificationManager.cancel(NotificationHelper.NOTIFICATION_ID);
    }

    /**
     * The positive callback logs the close and sends a CLOSE_MANUAL event asynchronously. It then
     * closes the log book, sets exitAppRequested, kills alarms and calls onBackPressed, which
     * takes the finish branch because of that flag. The negative button does nothing.
     */
    public void exitApp() {
        DialogBuilderHelper dbh = new DialogBuilderHelper(this);
        dbh.setAdditionalListener(new DialogBuilderHelper.AdditionalDialogHelperListener() {
            @Override
            public void onClickPositiveButton() {

                RoadSafetyMateLogger.logTofile("INFO", "L'application se ferme par demande de l'utilisateur.");

                SendEventTask eventTask = new SendEventTask(RoadSafetyMateActivity.this);
                eventTask.setEventData("CLOSE_MANUAL", null, "");
                eventTask.execute("");


                LogBook.getLogBook().closeLogBook();

                setFirstLocation(true);
                exitAppRequested = true;
                killAllAlarms();
                onBackPressed();
            }

            @Override
            public void onClickNegativeButton() {

            }
        });

        String messageExit = "Voulez-vous quitter l'application ? Attention l'avertisseur sera arrêté.";

        dbh.displayYesNo(getResources().getString(R.string.app_name), messageExit, R.drawable.app_recorder_notification_on, true);
    }


    public void setCurrentFragment(Fragment _currentFragment) {
        this.currentFragment = _currentFragment;

    }


    ////////////////////////////////
    //////// CLASS LOAD POI
    private class LoadPoiTask extends AsyncTask<AssetManager, Void, Void> {

        @Override
        protected Void doInBackground(AssetManager... params) {

            // params[0] is the AssetManager passed from onCreate. Loading happens on the
            // background thread.
            poiManager = PoiManager.getPoiManager();
            poiManager.loadPoiFiles(params[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }
    /**
     * Checked by onBackPressed; set through setLockMode.
     */
    protected boolean lockMode = false;

    /**
     * Cancels the alarm held by ActivityRecognizerHelper, using the application context.
     */
    public void killAllAlarms() {
        ActivityRecognizerHelper.killAlarm(this.getApplicationContext());
    }

    /**
     * The helper is created on first use. onStart and onDestroy both obtain it through here.
     */
    public GpsSpeedAndStatusHelper getSpeedAndStatusHelper() {
        if (speedAndStatusHelper == null)
            speedAndStatusHelper = new GpsSpeedAndStatusHelper(this);
        return speedAndStatusHelper;
    }


    public void setState(int _state) {
        this.state = _state;
    }

    public boolean getLockMode() {
        return lockMode;
    }

    public void setLockMode(boolean _lock) {
        lockMode = _lock;
    }

    String lastFragmentTag = "";
    String currentFragmentTag = "";
    Fragment currentFragment = null;
    /**
     * Read by onBackPressed to finish instead of navigating, and by onStop to skip the
     * notification.
     */
    public boolean exitAppRequested = false;
    /**
     * The menu resource that NAV_DRAWER_MODE inflates; showFragment replaces it.
     */
    public int contextMenu = R.menu.actionbar_menu;
    public int contextNoMenu = R.menu.no_menu;
    /**
     * The starting mode matches the dashboard shown from onCreate.
     */
    private int menuMode = NAV_DRAWER_MODE;


    public boolean isExitAppRequested() {
        return exitAppRequested;
    }


    @Override
    public boolean isRunning() {
        return active;
    }

    public void setExitAppRequested(boolean exitAppRequested) {
        this.exitAppRequested = exitAppRequested;
    }

    boolean firstLocation = false;


    LocationListener locationListener = null;

    public boolean isFirstLocation() {
        return firstLocation;
    }

    public void setFirstLocation(boolean _firstLocation) {
        firstLocation = _firstLocation;
    }

    public void turnScreenOn() {
        turnScreenOn(false);
    }

    /**
     * When force is false, the two no-screen-focus modes do nothing. Otherwise a bright wake lock
     * that wakes the device is held for 10 seconds and releases itself. The window flags turn the
     * screen on and show the activity over the lock screen, and they stay set on the window.
     */
    public void turnScreenOn(boolean force) {

        if (!force && (UserConfiguration.getUserConf().getKeepScreenType() == UserConfiguration.NO_SCREEN_FOCUS || UserConfiguration.getUserConf().getKeepScreenType() == UserConfiguration.NO_SCREEN_FOCUS_WAZE))
            ;
        else {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "tag");
            wakeLock.acquire(10 * 1000L /*10 seconds*/);
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    /**
     * A CLOSE action removes the notification and kills alarms. exitAppRequested is true only
     * while this cleanup runs. Returning true tells onCreate to finish.
     */
    public boolean checkIfStopIsRequested() {
        String action = getIntent().getAction();
        if (action != null && action.equalsIgnoreCase("CLOSE")) {
            exitAppRequested = true;
            removeNotification();
            killAllAlarms();
            exitAppRequested = false;
            return true;
        }
        return false;
    }

    boolean startedInAutoMode = false;

    public boolean isStartedInAutoMode() {
        return startedInAutoMode;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks the app as running and makes sure the GPS helper exists whenever the activity is
        // visible.
        active = true;
        UserConfiguration.getUserConf().setAppIsRunning(true);
        LogBook.getLogBook().logBookWasRead = false;
        speedAndStatusHelper = getSpeedAndStatusHelper();
    }

    @Override
    public void onStop() {
        super.onStop();

        LogBook.getLogBook().logBookWasRead = false;
        active = false;


        // Leaving the screen without an exit request posts the active notification. Exit paths set
        // exitAppRequested first, so they skip it.
        if (!exitAppRequested)
            new NotificationHelper(this).setNotification(NotificationHelper.NOTIFICATION_MODE_ACTIVE);
    }

    /**
     * Created lazily by getSpeedAndStatusHelper and unsubscribed from GPS in onDestroy.
     */
    GpsSpeedAndStatusHelper speedAndStatusHelper = null;
}
