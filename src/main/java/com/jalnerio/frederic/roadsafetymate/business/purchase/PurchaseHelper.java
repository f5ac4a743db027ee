/*
 * Decides whether the app may run, and drives the in-app purchase of a product that stays valid
 * for 365 days, through the platform's in-app billing service. The constructor binds that service.
 * Once it connects, the owned items are read into purchaseItemTime and purchaseItemToken,
 * level2Checked is set, and the registered listeners are notified. getProductUsageStatus ranks the
 * user as free, trial, to be checked or authorized. It uses a stored purchase time (level 1), the
 * billing data (level 2) or a remote deadline check (level 3). A purchase starts in launchPurchase
 * and ends in onActivityResult, which the host activity must forward.
 */
package com.jalnerio.frederic.roadsafetymate.business.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.jalnerio.frederic.roadsafetymate.R;
import com.jalnerio.frederic.roadsafetymate.activity.CorpActivityControlled;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.business.webservice.CheckActivationDeadlineTask;
import com.jalnerio.frederic.roadsafetymate.business.webservice.SendEventTask;
import com.jalnerio.frederic.roadsafetymate.gui.DialogBuilderHelper;
import com.jalnerio.frederic.roadsafetymate.utils.FileUtils;
import com.jalnerio.frederic.roadsafetymate.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHelper {

    /**
     * Request code passed to startIntentSenderForResult; onActivityResult ignores any result that
     * does not carry it.
     */
    public static final int PURCHASE_REQUEST_CODE = 1024;

    public static final String PURCHASED_PRODUCT_ID = "com.example.roadsafetymate.one";
    /**
     * Parsed with the pattern dd/MM/yyyy in getProductUsageStatus; up to and including this day
     * every user is FREE.
     */
    public static final String DEADLINE = "4/01/2016";
    public static final boolean TRIAL_ACTIVATED = true;
    public static final int TRIAL_DAYS = 7;

    /**
     * Null until onServiceConnected runs, and null again after a disconnect; launchPurchase and
     * checkPurchasedItems call it without a null check, so their catch blocks absorb that case.
     */
    IInAppBillingService mService;
    private boolean trialOver = false;
    /**
     * Public flags: needCheckPurchaseLevel2 is raised by getProductUsageStatus when level 1 fails
     * outside the trial, level2Checked is set once checkPurchasedItems finishes, and
     * level2Validated is only read here, from its public field.
     */
    public boolean needCheckPurchaseLevel2 = false;
    public boolean level2Checked = false;
    public boolean level2Validated = false;

    boolean purchaseItemsChecked = false;
    /**
     * Filled by checkPurchasedItems from the matching owned item; 0 means no matching item was
     * seen, which makes isPurchaseValidLevel2 return false.
     */
    long purchaseItemTime = 0;
    String purchaseItemToken = "";

    /**
     * Stays -1 until isPurchaseValidLevel2 finds a purchase, so displayNotValidSubscription can
     * tell an expired purchase from an ended trial.
     */
    long purchasedTimeInDays = -1;
    long trialTimeInDays = TRIAL_DAYS;

    /**
     * Status codes returned by getProductUsageStatus; each call starts from FORBIDDEN.
     */
    public static final int FREE = 1;
    public static final int FORBIDDEN = 10;
    public static final int TRIAL = 20;
    public static final int TO_BE_CHECKED_LEVEL_2 = 30;
    public static final int AUTHORIZED = 40;
    int appUsageStatus = FORBIDDEN;

    private Activity activity = null;

    /**
     * With a null activity nothing is bound and the activity field stays null; a failed bind is
     * swallowed, leaving mService null.
     */
    public PurchaseHelper(Activity _activity) {
        if (_activity != null) {
            activity = _activity;
            try {
                Intent serviceIntent = new Intent(
                        "com.android.vending.billing.InAppBillingService.BIND");
                // Setting the package restricts the bind to the store app that implements the
                // billing interface.
                serviceIntent.setPackage("com.android.vending");
                activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
            }
        }
    }

    /*
     * TRIAL_DAYS Jours de période d'essai sans achat : - Fonctionnement
     * illimité - Enregistrement indiqué - Demande d'achat au démarrage
     * TRIAL_DAYS + x jours sans achat : - Passage en mode Arrêt automatique -
     * Enregistrement arrêté / indiqué - Rappel de demande d'achat non sollicité
     *
     * < TRIAL_DAYS jours avec achat : - Fonctionnement illimité tant que < 12
     * mois depuis dernier achat > TRIAL_DAYS avec achat - Fonctionnement
     * illimité tant que < 12 mois depuis dernier achat
     */

    public int getProductUsageStatus(TextView _headerTextUserStatus) {
        // Reset on every call, so a status left over from an earlier call never carries into this
        // one.
        appUsageStatus = FORBIDDEN;

        // Vérifie si nous sommes avant de la date limite (version gratuite)
        try {
            Date today = new Date();
            SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yyyy");
            // A parse failure skips the free check entirely and falls through to the trial and
            // purchase checks below.
            Date deadline = format1.parse(DEADLINE);

            if (!today.after(deadline)) {
                appUsageStatus = FREE;
                setUserStatusTextInHeader(_headerTextUserStatus, "Version gratuite", R.color.app_primary);
            }
        } catch (ParseException e) {
        }

        if (appUsageStatus != FREE) {
            // Vérifie s'il y a une version testé (période d'essai)
            long currentTime = System.currentTimeMillis();
            // Two clocks must both agree for a trial: elapsed time since the user install time
            // from FileUtils must be under seven days, and the day count since the first
            // installation must not pass TRIAL_DAYS.
            long firstInstallationTime = TimeUtils.getFirstInstallationTime(activity);
            long installationTimeMs = currentTime - FileUtils.getUserInstallTimeMs();
            long SEVEN_DAYS_MS = 7 * 24 * 60 * 60 * 1000;
            // Day counter starting at 1; 3.5 days after installation gives 1 + 3 = 4, shown as
            // "4/7", and a full 7 days gives 8, which ends the trial.
            trialTimeInDays = 1 + ((currentTime - firstInstallationTime) / 1000 / 60 / 60 / 24);
            boolean purchaseValidLevel1 = isPurchaseValidLevel1();

            // A valid level 1 purchase skips the trial branch even inside the trial window, so a
            // buyer is shown as subscribed.
            if (installationTimeMs < SEVEN_DAYS_MS && trialTimeInDays <= TRIAL_DAYS && !purchaseValidLevel1) {
                appUsageStatus = TRIAL;
                String messageTrial = "Jour d'essai " + trialTimeInDays + "/" + TRIAL_DAYS;
                Toast.makeText(activity, messageTrial, Toast.LENGTH_SHORT).show();
                if (_headerTextUserStatus != null)
                    setUserStatusTextInHeader(_headerTextUserStatus, messageTrial, R.color.app_second_action);
            } else if (!purchaseValidLevel1) {
                // Without a header view the status stays FORBIDDEN rather than
                // TO_BE_CHECKED_LEVEL_2, unless level 2 has already validated.
                needCheckPurchaseLevel2 = true;
                if (_headerTextUserStatus != null) {
                    setUserStatusTextInHeader(_headerTextUserStatus, "Licence en cours de vérification...", R.color.app_dark_gray);
                    appUsageStatus = TO_BE_CHECKED_LEVEL_2;
                }
                // Level 2 counts only once the billing query has completed and level2Validated is
                // true; otherwise the caller is expected to act on needCheckPurchaseLevel2.
                if (level2Checked) {
                    if (level2Validated) {
                        appUsageStatus = AUTHORIZED;
                        needCheckPurchaseLevel2 = false;
                        displayValidSubscription(_headerTextUserStatus);
                    }
                }
            } else {
                appUsageStatus = AUTHORIZED;
                displayValidSubscription(_headerTextUserStatus);
            }
        }

        return appUsageStatus;
    }

    /**
     * Turns the app back on with mode 2 and launch at boot; prepareToBuySubscription applies the
     * opposite settings, and a confirmed purchase restores these.
     */
    public void setDefaultConf() {
        UserConfiguration.getUserConf().setEnabled(true);
        UserConfiguration.getUserConf().setSelectedMode(2);
        UserConfiguration.getUserConf().setLaunchAtBoot(true);
    }

    public void displayValidSubscription(TextView _headerTextUserStatus) {
        // A trial status shows the day counter instead of a subscription end date.
        if (appUsageStatus == TRIAL) {
            String messageTrial = "Jour d'essai " + trialTimeInDays + "/"
                    + TRIAL_DAYS;
            setUserStatusTextInHeader(_headerTextUserStatus, messageTrial,
                    R.color.app_second_action);
        } else {
            String messageSubscription = "Abonné jusqu'au "
                    + TimeUtils.getStringSubscriptionDate();
            if (_headerTextUserStatus != null)
                setUserStatusTextInHeader(_headerTextUserStatus, messageSubscription,
                        R.color.app_primary);
        }
    }

    public void displayNotValidSubscription(TextView _headerTextUserStatus) {
        String messageSubscription = "La période d'essai est terminée.";
        // The message depends only on whether isPurchaseValidLevel2 has computed a purchase age,
        // not on the current status.
        if (purchasedTimeInDays != -1) {
            messageSubscription = "Votre abonnement n'est plus valide.";
        }

        if (_headerTextUserStatus != null)
            setUserStatusTextInHeader(_headerTextUserStatus, messageSubscription,
                    R.color.app_action_color);
    }

    public void setUserStatusTextInHeader(TextView _headerTextUserStatus,
                                          String _text, int _color) {
        if (_headerTextUserStatus != null) {
            _headerTextUserStatus.setText(_text);
            // The colour argument is a resource id, resolved through the activity's resources, so
            // the activity must be set.
            _headerTextUserStatus.setTextColor(activity.getResources().getColor(
                    _color));
        }
    }

    /**
     * Valid while the stored purchase time is under 365 full days old; 364.5 days ago gives 1 +
     * 364 = 365 and passes, while 365 days gives 366 and fails.
     */
    public boolean isPurchaseValidLevel1() {
        long purchaseTime = UserConfiguration.getUserConf().getPurchaseTime();
        // This local, not the field of the same name, receives the day count, so
        // displayNotValidSubscription is unaffected by this method.
        long purchasedTimeInDays = 1 + ((System.currentTimeMillis() - purchaseTime)
                / 1000 / 60 / 60 / 24);

        if (purchasedTimeInDays <= 365)
            return true;

        return false;
    }

    /**
     * Works only after the service connection and checkPurchasedItems have filled
     * purchaseItemTime; before that it returns false without blocking.
     */
    public boolean isPurchaseValidLevel2() {
        long currentTime = System.currentTimeMillis();

        boolean purchaseValid = false;

        if (mService != null) {
            if (level2Checked) {
                if (purchaseItemTime != 0) {
                    purchasedTimeInDays = 1 + ((currentTime - purchaseItemTime)
                            / 1000 / 60 / 60 / 24);
                    if (purchasedTimeInDays <= 365) {
                        // Copying the billing purchase time into the user configuration lets later
                        // level 1 checks pass without the service.
                        UserConfiguration.getUserConf().setPurchaseTime(
                                purchaseItemTime);
                        purchaseValid = true;
                    } else {
                        // La dernière commande est dépassée : tentative de
                        // consommation de la dernière commande périmée
                        try {
                            // Consuming the expired purchase with its token lets the same product
                            // be bought again, in billing API version 3.
                            mService.consumePurchase(3, activity.getPackageName(),
                                    purchaseItemToken);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return purchaseValid;
    }

    /**
     * Starts the remote deadline check and blocks the calling thread, polling every 200 ms for up
     * to 60 seconds; the purchase counts as valid only if the returned deadline is still in the
     * future.
     */
    public boolean isPurchaseValidLevel3() {
        boolean purchaseValid = false;

        CheckActivationDeadlineTask checkActivationTask = new CheckActivationDeadlineTask(
                activity);
        checkActivationTask.setDeviceId();
        checkActivationTask.execute("");

        long currentTimeForTimeout = System.currentTimeMillis();
        long timeout = System.currentTimeMillis() + 60000;
        while (currentTimeForTimeout < timeout) {
            currentTimeForTimeout = System.currentTimeMillis();
            if (checkActivationTask.isOperationCompleted()) {
                long deadlineTime = checkActivationTask.getDeadlineTimeInMs();
                // The returned deadline is stored as the purchase time, so level 1 will count 365
                // days from that deadline.
                if (currentTimeForTimeout < deadlineTime) {
                    purchaseValid = true;
                    purchaseItemTime = deadlineTime;
                    UserConfiguration.getUserConf().setPurchaseTime(
                            purchaseItemTime);
                    setDefaultConf();
                    break;
                }
                // Réponse reçue mais échéance dépassée : fin de l'attente
                timeout = currentTimeForTimeout;
            }

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return purchaseValid;
    }

    /**
     * On connection the owned items are queried straight away, so listeners hear about level 2
     * data only after the bind succeeds.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            checkPurchasedItems();
        }
    };

    /**
     * Any failure here, including a null service, a non-zero response or bad JSON, is swallowed;
     * level2Checked is still set and listeners are still notified, so they must allow for empty
     * purchase data.
     */
    public void checkPurchasedItems() {
        try {
            Bundle ownedItems = mService.getPurchases(3,
                    activity.getPackageName(), "inapp", null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus = ownedItems
                        .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems
                        .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems
                        .getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                // The three lists are parallel and read by the same index; if the product appears
                // more than once, the last match wins.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);

                    // Recherche du produit qui nous intéresse
                    String sku = ownedSkus.get(i);
                    // The product id is compared ignoring case.
                    if (sku.equalsIgnoreCase(PURCHASED_PRODUCT_ID)) {
                        JSONObject jo;
                        jo = new JSONObject(purchaseData);
                        purchaseItemToken = jo.getString("purchaseToken");
                        String time = jo.getString("purchaseTime");
                        purchaseItemTime = Long.parseLong(time);
                    }
                }
            }

        } catch (Exception e) {
        }

        // Set after the query whatever its outcome, which isPurchaseValidLevel2 and
        // getProductUsageStatus read as "billing data is final".
        level2Checked = true;
        onLevel2InfoReady();
    }

    /**
     * Logs a purchase attempt, then asks the billing service for a buy intent and launches it; the
     * result comes back through onActivityResult.
     */
    public void launchPurchase() {
        SendEventTask eventTask = new SendEventTask(activity);
        eventTask.setEventData("TRY_TO_PURCHASE",
                null, "");
        eventTask.execute("");

        int pageToDisplay = 0;
        try {
            String sku = PURCHASED_PRODUCT_ID;

            Bundle buyIntentBundle = mService.getBuyIntent(3,
                    activity.getPackageName(), sku, "inapp", null);
            PendingIntent pendingIntent = buyIntentBundle
                    .getParcelable("BUY_INTENT");
            // The response code is saved before the intent is used, so if no buy intent came back
            // the catch block can still choose its message.
            pageToDisplay = buyIntentBundle.getInt("RESPONSE_CODE");
            activity.startIntentSenderForResult(
                    pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE,
                    new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                    Integer.valueOf(0));
        } catch (Exception e) {
            Log.v("erreur",
                    "Une erreur est survenue lors de la connexion au service Google de facturation : "
                            + e.getMessage());

            DialogBuilderHelper dbh = new DialogBuilderHelper(activity);
            // A response code of 7 gets the already-purchased alert; every other failure gets the
            // generic connection alert.
            if (pageToDisplay == 7) {
                dbh.displayAlert(
                        "Attention",
                        "Vous avez déjà acheté ce service. Veuillez contacter le développeur "
                                + "ou essayer à nouveau en relançant l'application.",
                        R.drawable.app_recorder_notification_on);
            } else {
                dbh.displayAlert(
                        "Attention",
                        "Une erreur est survenue lors de la connexion au "
                                + "service Google de facturation. Veuillez essayer à nouveau en relançant l'application.",
                        R.drawable.app_recorder_notification_on);
            }
        }

    }

    /**
     * The app is disabled before the dialog is shown, so declining leaves it off until
     * setDefaultConf runs after a purchase or a level 3 success.
     */
    public void prepareToBuySubscription() {
        // Désactive l'application en attendant l'achat.
        UserConfiguration.getUserConf().setEnabled(false);
        UserConfiguration.getUserConf().setSelectedMode(1);
        UserConfiguration.getUserConf().setLaunchAtBoot(false);

        try {
            if (activity != null) {
                // The cast requires the activity to be a CorpActivityControlled; any other
                // activity lands in the empty catch, so no dialog appears. The dialog is also
                // skipped while the activity is not running.
                boolean isRunning = ((CorpActivityControlled) activity).isRunning();
                if (isRunning) {
                    SendEventTask eventTask = new SendEventTask(activity);
                    eventTask.setEventData("PROPOSE_TO_PURCHASE",
                            null, "");
                    eventTask.execute("");

                    DialogBuilderHelper dbh = new DialogBuilderHelper(activity);
                    dbh.displayYesNo(
                            "Achat en ligne",
                            "La période d'essai de l'application est terminée. "
                                    + "Voulez-vous acheter l'application pour continuer son utilisation ?",
                            R.drawable.app_recorder_notification_on);
                    dbh.setAdditionalListener(new DialogBuilderHelper.AdditionalDialogHelperListener() {
                        @Override
                        public void onClickPositiveButton() {
                            launchPurchase();
                        }

                        @Override
                        public void onClickNegativeButton() {
                            SendEventTask eventTask = new SendEventTask(activity);
                            eventTask
                                    .setEventData("REFUSE_TO_PURCHASE",
                                            null, "");
                            eventTask.execute("");
                        }
                    });
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Back-dates the stored purchase time so level 1 stays valid for about `days` more days: days
     * = 30 stores now minus 335 days, which passes until the elapsed time reaches 365 full days.
     */
    public void addTemporaryPurchaseTime(long days) {
        long currentTime = System.currentTimeMillis();
        long timeToSub = (365 - days) * 1000 * 60 * 60 * 24;
        UserConfiguration.getUserConf().setPurchaseTime(currentTime - timeToSub);
    }

    public void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
        if (_requestCode == PURCHASE_REQUEST_CODE) {
            boolean purchaseSucceeded = false;
            // The response code and purchase data are read before the result code is checked, so a
            // non-null intent is required even when the user cancels.
            int responseCode = _data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = _data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = _data
                    .getStringExtra("INAPP_DATA_SIGNATURE");
            String limitDate = TimeUtils.getStringDatePlusOneYear();

            // Success needs RESULT_OK plus both the purchase data and its signature; anything else
            // falls through to the error alert below.
            if (_resultCode == Activity.RESULT_OK && purchaseData != null
                    && dataSignature != null) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");

                    purchaseSucceeded = true;
                    // Storing the current time starts a new 365-day level 1 window, matching the
                    // one-year date shown in the thank-you alert.
                    UserConfiguration.getUserConf().setPurchaseTime(
                            System.currentTimeMillis());

                    DialogBuilderHelper dbh = new DialogBuilderHelper(activity);

                    dbh.setAdditionalListener(new DialogBuilderHelper.AdditionalDialogHelperListener() {
                        @Override
                        public void onClickPositiveButton() {
                            // Confirming the thank-you alert restarts the activity with its own
                            // intent, so the usage status is worked out again.
                            Intent intent = activity.getIntent();
                            activity.finish();
                            activity.startActivity(intent);
                        }

                        @Override
                        public void onClickNegativeButton() {
                        }
                    });

                    SendEventTask eventTask = new SendEventTask(activity);
                    eventTask.setEventData(
                            "SUCCEED_PURCHASE", null, "");
                    eventTask.execute("");

                    setDefaultConf();

                    dbh.displayAlert(
                            "Merci !",
                            "Votre achat a été validé, votre abonnement est valable jusqu'au "
                                    + limitDate + ".",
                            R.drawable.app_recorder_notification_on,
                            R.color.app_primary);

                } catch (JSONException e) {
                    // Malformed purchase JSON leaves purchaseSucceeded false, so the error alert
                    // is shown instead.
                    e.printStackTrace();
                }

            }
            if (!purchaseSucceeded) {
                DialogBuilderHelper dbh = new DialogBuilderHelper(activity);
                dbh.displayAlert(
                        "Attention",
                        "Une erreur est survenue lors de la facturation. Aucune somme ne sera prélevée. "
                                + "Essayez d'activer le Wifi ou une connexion au Réseau 2G/3G/4G.",
                        R.drawable.app_recorder_notification_on);
            }
        }
    }

    public void onDestroy() {
        // Unbinding is attempted only while a connection is live, because mService is non-null
        // only between connect and disconnect.
        if (mService != null) {
            if (activity != null) {
                try {
                    activity.unbindService(mServiceConn);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Listeners are called in the order they were added, and the same listener can be added more
     * than once.
     */
    ArrayList<UsageStatusListener> listeners = new ArrayList<UsageStatusListener>();

    public void setOnLevel2InfoReady(UsageStatusListener listener) {
        listeners.add(listener);
    }

    public void removeOnLevel2InfoReady(UsageStatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * Called at the end of checkPurchasedItems.
     */
    public void onLevel2InfoReady() {
        for (UsageStatusListener l : listeners) {
            l.onLevel2InfoReady();
        }
    }

    public interface UsageStatusListener {
        public void onLevel2InfoReady();
    }
}
