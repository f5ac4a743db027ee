/*
 * Runs the app's launch screen. It loads the user configuration, clears any pending recognition
 * alarm, and asks the purchase helper for a usage status (10, 20 or 30) that decides whether
 * driving features are locked or their listeners are wired. Purchase checks then run in the
 * background: a level-2 callback and a level-3 check posted 2 s later can each unlock the screen
 * or lock it again. Once the user is authorized, GPS speed detection starts and opens
 * RoadSafetyMateActivity when the car is moving. A version-check task and a storage-permission
 * setup posted 3 s later run alongside; updateRequired, validLevel2 and the static active flag are
 * the shared state.
 */
package com.jalnerio.frederic.roadsafetymate.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalnerio.frederic.roadsafetymate.R;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.business.purchase.PurchaseHelper;
import com.jalnerio.frederic.roadsafetymate.business.webservice.CheckVersionTask;
import com.jalnerio.frederic.roadsafetymate.business.webservice.ConsumeTokenTask;
import com.jalnerio.frederic.roadsafetymate.business.webservice.SendEventTask;
import com.jalnerio.frederic.roadsafetymate.gps.ActivityRecognizerHelper;
import com.jalnerio.frederic.roadsafetymate.gps.GpsSpeedDetectionHelper;
import com.jalnerio.frederic.roadsafetymate.gui.DialogBuilderHelper;
import com.jalnerio.frederic.roadsafetymate.gui.scratch.WScratchView;
import com.jalnerio.frederic.roadsafetymate.scheduler.NotificationHelper;
import com.jalnerio.frederic.roadsafetymate.utils.FileUtils;
import com.jalnerio.frederic.roadsafetymate.utils.RoadSafetyMateLogger;
import com.jalnerio.frederic.roadsafetymate.utils.RollingMean;

import java.util.Random;

/**
 * Acts as the callback target for the purchase helper (onLevel2InfoReady), the scratch view
 * (onScratch, onDetach), speed events (onSpeedInfo), and the activity-control interface through
 * isRunning.
 */
public class StarterActivity extends AppCompatActivity  implements PurchaseHelper.UsageStatusListener, WScratchView.OnScratchCallback, CorpActivityControlled
, GpsSpeedDetectionHelper.SpeedEventListener {

	final public int MY_MULTIPLE_PERMISSIONS=1;
	final public int MY_ACCESS_EXTERNAL_STORAGE=2;
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	/**
	 * Timestamps in milliseconds, used only to log how long onCreate takes.
	 */
	long profilingTimeStart = 0;
	long profilingTimeStop = 0;

	ImageButton imageDirectAccess = null;
	ImageButton imageStandBy = null;
	ImageButton imageHelp = null;

	TextView textViewUpdate = null;
	TextView textViewUsage = null;
	Button buttonUpdate = null;
	Button buttonActivate = null;
	Button buttonBuy = null;
	EditText editTextCode = null;
	TextView textViewSource = null;

	ImageButton imageWaze = null;

	LinearLayout validationLayout = null;
	NotificationHelper notificationHelper = null;
	PurchaseHelper ph = null;
	boolean validLevel2 = false;
	boolean updateRequired = false;
	/**
	 * Both are filled by setGameResult; only additionnalText is shown, by onScratch.
	 */
	String hiddenText = "";
	String additionnalText = "";
	boolean displayGameResult = false;
	/**
	 * Overwritten in onCreate by the purchase helper; 10 and 30 lock the screen, 20 keeps the
	 * validation layout visible while still wiring listeners.
	 */
	int usageStatus = 20;

	/**
	 * Counts setPermissions runs; the check allows values 0 to 8, so at most nine calls reach
	 * FileUtils.
	 */
	int permissionExecutionCounter = 0;

	GpsSpeedDetectionHelper gpsHelper = null;
	/**
	 * Window of the last 5 speed samples, created fresh each time addListeners starts a GPS
	 * helper.
	 */
	RollingMean meanSpeed = null;
	/**
	 * Reset in addListeners, so the 1 s delay in onSpeedInfo counts from when detection started.
	 */
	long speedDetectionStartTime = 0;
	boolean userAuthorized = false;
	boolean helpWasCalled = false;

	FirebaseAnalytics mFirebaseAnalytics = null;

	/**
	 * Static, so it is shared by every instance; onStart and onStop toggle it and isRunning
	 * reports it.
	 */
	static boolean active = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		profilingTimeStart = System.currentTimeMillis();
		RoadSafetyMateLogger.logTofile("STARTER","Level 1, StarterActivity onCreate.");

		setContentView(R.layout.starter_activity);

		imageDirectAccess = (ImageButton)findViewById(R.id.imageDirectAccess);
		imageStandBy = (ImageButton)findViewById(R.id.imageStandBy);
		imageHelp = (ImageButton)findViewById(R.id.imageButtonHelp);

		textViewUpdate = (TextView)findViewById(R.id.textViewUpdate);
		buttonUpdate = (Button)findViewById(R.id.buttonUpdate);
        textViewUsage = (TextView)findViewById(R.id.textViewUsage);
		validationLayout = (LinearLayout)findViewById(R.id.layoutActivation);
		editTextCode = (EditText)findViewById(R.id.editTextCode);
		buttonActivate = (Button)findViewById(R.id.buttonActivate);
		buttonBuy =  (Button)findViewById(R.id.buttonBuy);
		imageWaze = (ImageButton)findViewById(R.id.imageWaze);
		textViewSource = (TextView)findViewById(R.id.textViewSource);

		if (textViewSource != null)
		{
			textViewSource.setMovementMethod(LinkMovementMethod.getInstance());
			textViewSource.setLinkTextColor(getResources().getColor(R.color.app_second_action));
		}

		// Runs before every configuration read below, including helpWasCalled and getFirstUse.
		UserConfiguration.getUserConf().initializeUserConf(this);

        //Be sure we begin with a fresh situation.
        ActivityRecognizerHelper.killAlarm(getApplicationContext());
        ActivityRecognizerHelper.isJobFinished(getApplicationContext());

		helpWasCalled = UserConfiguration.getUserConf().helpWasCalled;
		// On first use the help screen opens and this activity finishes, but finish() does not
		// return, so the rest of onCreate still runs, including the purchase checks and GPS start.
		if ( (UserConfiguration.getUserConf().getFirstUse() == 0) && (!helpWasCalled)  )
		{
			//Display full Help directly (only at first run).
			UserConfiguration.getUserConf().helpWasCalled = true;
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
			finish();
		}

		//---------------------------
		//PURCHASE PART
		//---------------------------
		//Start the purchase process

		ph = new PurchaseHelper(this);
		// The helper also writes the usage text into textViewUsage while computing the status.
		usageStatus = ph.getProductUsageStatus(textViewUsage);
		// Statuses 30 and 20 register for the level-2 callback and schedule the level-3 check 2 s
		// later; status 10 gets neither.
		if ( (usageStatus == 30) || (usageStatus == 20) )
		{
			//Update validation code in background (will set validLevel2).
			ph.setOnLevel2InfoReady(this);
			startUpdatePurchaseStatusLevel3();
		}
		//---------------------------

		//---------------------------
		//PURCHASE PART
		//---------------------------
		if ( (usageStatus == 10) || (usageStatus == 30) )
		{
			setForbiddenUse();
			addUpdateListener();
		}
		else
		{
			addListeners();
		}
		if (usageStatus == 10)
		{
			//Prepare subscription
			ph.prepareToBuySubscription();
		}
		if (usageStatus == 20)
		{
			validationLayout.setVisibility(View.VISIBLE);
			clearScreen(false);
		}
		else
		{
			clearScreen(true);
		}
		//---------------------------

		setUnknownUpToDate();
		CheckVersionTask checkVersionTask = new CheckVersionTask(this);
		checkVersionTask.execute("");

        //--------------
        //Send event
        //--------------
        SendEventTask eventTask = new SendEventTask(this);
        eventTask.setEventData("OPEN_STARTER", null, "");
        eventTask.execute("");
        //--------------

		profilingTimeStop = System.currentTimeMillis();
		long time = (profilingTimeStop - profilingTimeStart);
		Log.v("->","Time StarterActivity.onCreate = "+time+" ms");

		updateImageWaze();

        //Set permissions to read file
		Handler handlerSetPermissions = new Handler();
		// The Handler is created on the UI thread, so setPermissions runs there 3 s after
		// onCreate.
		handlerSetPermissions.postDelayed(new Runnable() {
			public void run() {
				Log.v("->","run()");
				//Set permissions to read file
				setPermissions();
			}
		}, 3000);

		// Clears both recognition flags so the session starts with no recognition in progress.
		UserConfiguration.getUserConf().setUnderRecognition(false);
		UserConfiguration.getUserConf().setUnderSpeedProcessRecognition(false);
	}

	/**
	 * Treats _speed as km/h. The switch needs at least two samples, a rolling average above the
	 * threshold, and more than 1000 ms since detection began. For example, one fast sample alone
	 * never triggers, and two samples averaging above the threshold at 800 ms still wait for a
	 * later fix.
	 */
	public void onSpeedInfo(double _speed, Location _location, int _id)
	{
		double speedKmh = _speed;
		meanSpeed.add(speedKmh);
		long currentTime = System.currentTimeMillis();
		long deltaTime = currentTime - speedDetectionStartTime;
		if ( (meanSpeed.size >= 2) && (meanSpeed.getAverage() > GpsSpeedDetectionHelper.SPEED_CAR_MOVING_THRESHOLD_KMH)
		&& (deltaTime > 1000) )
		{
			// Stops GPS first so that later fixes do not launch the main activity a second time.
			stopGpsHelper();
			imageDirectAccess.setImageDrawable(getResources().getDrawable(R.drawable.avertisseur_button_state_pressed));
			Intent intent = new Intent(StarterActivity.this, RoadSafetyMateActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Unsubscribes but keeps the field, so a second call, as from onDestroy, repeats the same
	 * calls on the same helper.
	 */
	public void stopGpsHelper()
	{
		if (gpsHelper != null)
		{
			gpsHelper.removeOnSpeedEventListener(this);
			gpsHelper.unSubscribeGPS();
		}
	}

	public void setPermissions() {
		if (permissionExecutionCounter <= 8) {
			permissionExecutionCounter++;

			FileUtils.setPermissionsCore(this);
		}
	}

	/**
	 * Permission results are not acted on here.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	}

	//-----------------
	//Show game result when user scratched > 70%
	//-----------------
	public void onScratch(float value) {
		// displayGameResult makes the toast appear at most once per activity instance, however
		// many scratch updates go past 70.
		if (!displayGameResult &&  value > 70)
		{
			Toast.makeText(this, additionnalText , Toast.LENGTH_LONG).show();
			displayGameResult = true;
		}
	}


	/**
	 * Finger-detach events from the scratch view are ignored.
	 */
	@Override
	public void onDetach(boolean fingerDetach) {

	}

	//-----------------
	//PURCHASE PART
	//-----------------
	public void onLevel2InfoReady()
	{
		if (ph != null)
		{
			long profilingTimeStart2 = System.currentTimeMillis();
			validLevel2 = ph.isPurchaseValidLevel2();
			long profilingTimeStop2 = System.currentTimeMillis();
			long time2 = (profilingTimeStop2 - profilingTimeStart2);
			Log.v("->","Time ph.isPurchaseValidLevel2() = "+time2+" ms");
			if (validLevel2)
			{
				validationLayout.setVisibility(View.GONE);
				ph.displayValidSubscription(textViewUsage);
				addListeners();
			}
			else
			{
				if (usageStatus != 20) //If different state
				{
					setForbiddenUse();
					ph.displayNotValidSubscription(textViewUsage);
				}
			}
		}
	}

	/**
	 * With bFull the validation layout is hidden as well; the left margins of the two main buttons
	 * are zeroed on every call by editing their existing layout params.
	 */
	public void clearScreen(boolean bFull)
	{
		if (bFull)
		{
			validationLayout.setVisibility(View.GONE);
		}
		ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) imageDirectAccess.getLayoutParams();
		marginParams.leftMargin = 0;
		marginParams = (ViewGroup.MarginLayoutParams) imageStandBy.getLayoutParams();
		marginParams.leftMargin = 0;
	}

	/**
	 * Runs only when level 2 has not already validated the purchase, so a level-2 success makes
	 * this check a no-op. On failure with a status other than 20, it locks the screen and prepares
	 * the subscription purchase.
	 */
	public void updatePurchaseStatusLevel3()
	{
		if (ph != null)
		{
			if (!validLevel2)
			{
				boolean validLevel3 = ph.isPurchaseValidLevel3();
				if (validLevel3)
				{
					clearScreen(true);
					ph.displayValidSubscription(textViewUsage);
					addListeners();
				}
				else
				{
					if (usageStatus != 20) //If different state
					{
						setForbiddenUse();
						ph.displayNotValidSubscription(textViewUsage);
						//Prepare subscription
						ph.prepareToBuySubscription();
					}
				}
			}
		}
	}

	/**
	 * Posts the level-3 check 2000 ms later on the thread that created the Handler.
	 */
	public void startUpdatePurchaseStatusLevel3()
	{
		Handler handlerCheckOwnedItem = new Handler();
		handlerCheckOwnedItem.postDelayed(new Runnable() {
			public void run() {
				updatePurchaseStatusLevel3();
			}
		}, 2000);
	}

	/**
	 * Disables the feature, sets mode 1, turns off launch at boot, and shows the activation layout
	 * so the user can enter a code or buy.
	 */
	public void setForbiddenUse()
	{
		UserConfiguration.getUserConf().setEnabled(false);
		UserConfiguration.getUserConf().setSelectedMode(1);
		UserConfiguration.getUserConf().setLaunchAtBoot(false);
		validationLayout.setVisibility(View.VISIBLE);
	}
	//-----------------

	public void setGameResult(String _hiddenText, String _additionnalText)
	{
		hiddenText = _hiddenText;
		additionnalText = _additionnalText;
	}

	/**
	 * Purchase flows return here; the result is handed to the helper only if it exists.
	 */
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data)
	{
		// Pass the activity result to the helper to handle internally.
		if (ph != null) {
			ph.onActivityResult(_requestCode, _resultCode, _data);
		}
	}

    /**
     * Wires the buttons that stay usable even when use is forbidden: update, activate-code, buy,
     * help and the Waze toggle.
     */
    public void addUpdateListener()
    {
        buttonUpdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                final String appPackageName = getPackageName();
                // Tries the store app's market scheme first; if no activity handles it, the web
                // store page opens instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName)));
                }
                catch (ActivityNotFoundException anfe)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        buttonActivate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (ph != null) {
                    // The code is uppercased before being sent, so lowercase input is matched the
                    // same way.
                    String validationCode = editTextCode.getText().toString().toUpperCase();
                    ConsumeTokenTask consumeTokenTask = new ConsumeTokenTask(StarterActivity.this);
                    consumeTokenTask.setActivationCode(validationCode);
                    consumeTokenTask.execute("");
                }
            }
        });

        buttonBuy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                ph.launchPurchase();
            }
        });

		imageHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(StarterActivity.this, HelpActivity.class);
				startActivity(intent);
				finish();
			}
		});

		imageWaze.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Toggles between Waze in the foreground and showing the screen on an alert; Waze
				// mode is set only if its package is installed, and the icon is refreshed
				// afterward in every branch.
				if (UserConfiguration.getUserConf().getKeepScreenType() == UserConfiguration.NO_SCREEN_FOCUS_WAZE)
				{
					//Set to none Waze!
					UserConfiguration.getUserConf().setKeepScreenType(UserConfiguration.SHOW_SCREEN_ON_ALERT);
					displayMessage("\"Radar Avertisseur\" en mode premier plan. "
						+"Waze ne sera pas lancé. \"Radar Avertisseur\" "
						+"sera lancé dès que votre véhicule roulera.");
				}
				else
				{
					//Set to Waze!
					if (UserConfiguration.getUserConf().appIsInstalled("com.waze"))
					{
						UserConfiguration.getUserConf().setKeepScreenType(UserConfiguration.NO_SCREEN_FOCUS_WAZE);
						displayMessage("Waze en mode premier plan. "
								+"Waze sera lancé dès que votre véhicule roulera. \"Radar Avertisseur\" "
								+"sera lancé et restera en arrière plan "
								+"(Vibreur + Alertes sonores).");

					}
					else
					{
						displayMessage("L'application Waze n'est pas installée.");
					}
				}
				updateImageWaze();
			}
		});
	}

    /**
     * Shows a modal information alert built by DialogBuilderHelper with this activity as its
     * context.
     */
    public void displayMessage(String _message)
	{
		DialogBuilderHelper dialogBuilderHelper = new DialogBuilderHelper(StarterActivity.this);
		dialogBuilderHelper.displayAlert("Information",
				_message,
				R.drawable.app_recorder_notification_on);

	}

	/**
	 * Picks one of three icons: on when Waze mode is set, failed when Waze is not installed, and
	 * off otherwise.
	 */
	public void updateImageWaze()
	{
		if (UserConfiguration.getUserConf().getKeepScreenType() == UserConfiguration.NO_SCREEN_FOCUS_WAZE)
		{
			imageWaze.setImageDrawable(getResources().getDrawable(R.drawable.waze_starter_icon_on));
		}
		else
		{
			if (!UserConfiguration.getUserConf().appIsInstalled("com.waze"))
			{
				imageWaze.setImageDrawable(getResources().getDrawable(R.drawable.waze_starter_icon_failed));
			}
			else
			{
				imageWaze.setImageDrawable(getResources().getDrawable(R.drawable.waze_starter_icon_off));
			}
		}
	}

	//-----------------------------------------------
	// PART DIRECTEMENT LIEE A LA GAME
	//-----------------------------------------------
	public void getDaysAndConsume(int _days)
	{
		if (_days > 0)
		{
			ph.addTemporaryPurchaseTime(_days);
			Toast.makeText(this, "Activation réussie pour " + _days + " jours.", Toast.LENGTH_LONG).show();
			//--------------
			//Send event
			//--------------
			SendEventTask eventTask = new SendEventTask(this);
			eventTask.setEventData("PURCHASE_VALIDATION_CODE_USED", null, "");
			eventTask.execute("");
			//--------------
			ph.setDefaultConf();
			goBackStarterActivity();
		}
		else
		{
			Toast.makeText(this, "Code erroné ou déjà utilisé.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts a new instance before finishing this one, so the whole startup and purchase
	 * evaluation runs again.
	 */
	public void goBackStarterActivity()
	{
		Intent intent = new Intent(this, StarterActivity.class);
		startActivity(intent);
		finish();
	}

	public void addListeners()
	{
		userAuthorized = true;

		int randomId;
		Random r = new Random();
		// Gives a helper id between 1 and 100000 inclusive.
		randomId = r.nextInt(100000) + 1;
		// A second call (a purchase check that succeeds later) first releases the helper it replaces.
		stopGpsHelper();
		//Start GpsHelper
		gpsHelper = new GpsSpeedDetectionHelper(this, randomId);
		gpsHelper.setOnSpeedEventListener(this);
		meanSpeed = new RollingMean(5);
		speedDetectionStartTime = System.currentTimeMillis();
		gpsHelper.start();

		imageDirectAccess.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				// updateRequired is read at click time, so a version result that arrives after the
				// listeners were wired still blocks navigation.
				if (!updateRequired)
				{
					imageDirectAccess.setImageDrawable(getResources().getDrawable(R.drawable.avertisseur_button_state_pressed));
					Intent intent = new Intent(StarterActivity.this, RoadSafetyMateActivity.class);
					startActivity(intent);
					finish();
				}
				else
				{
					Toast.makeText(StarterActivity.this, "Une mise à jour est OBLIGATOIRE.", Toast.LENGTH_LONG).show();
				}
			}
		});

		imageStandBy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				if (!updateRequired)
				{
					imageStandBy.setImageDrawable(getResources().getDrawable(R.drawable.veille_button_state_pressed));
					// Arms the recognition alarm and closes this screen, so monitoring goes on in
					// the background.
					ActivityRecognizerHelper.startAlarm(getApplicationContext());
					finish();
				}
				else
				{
					Toast.makeText(StarterActivity.this, "Une mise à jour est OBLIGATOIRE.", Toast.LENGTH_LONG).show();
				}
			}
		});

		// Authorized users also get the update, activation, buy, help and Waze handlers.
		addUpdateListener();
	}

	/**
	 * Resets updateRequired on every call, so a later up-to-date result unblocks the main buttons.
	 * The update button label changes only when the update is mandatory.
	 */
	public void setUpToDate(boolean _upToDate, boolean _updateRequired)
	{
		updateRequired = false;
		if (_upToDate)
		{
			textViewUpdate.setVisibility(View.VISIBLE);
			buttonUpdate.setVisibility(View.GONE);
		}
		else {
			if (_updateRequired) {
				updateRequired = true;
				buttonUpdate.setText("MAJ obligatoire");
			}
			textViewUpdate.setVisibility(View.GONE);
			buttonUpdate.setVisibility(View.VISIBLE);
		}
	}
	public void setUnknownUpToDate()
	{
		textViewUpdate.setVisibility(View.INVISIBLE);
		buttonUpdate.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Releases GPS and the purchase helper when the activity is destroyed; the delayed
		// handlers posted in onCreate are not cancelled here.
		stopGpsHelper();
		if (ph != null)
		{
			ph.onDestroy();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		active = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		active = false;
	}

	/**
	 * Reports the shared static flag, not the state of this particular instance.
	 */
	public boolean isRunning()
	{
		return active;
	}
}
