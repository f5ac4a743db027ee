/*
 * Builds and updates the app's single ongoing notification, a custom layout with an icon tinted by
 * mode, a title line, a status text and, in standby, the last speed. Each helper instance
 * remembers the status it last posted and posts again only when the newly computed status differs,
 * so repeating the same call changes nothing; removeNotification cancels it and resets that
 * memory. Both posting methods do nothing unless the display-auto-mode-icon setting is on, and
 * both drop any exception silently. Tapping the body opens the main activity, and the quit views
 * open it with CLOSE_ACTION in a cleared task.
 */
package com.jalnerio.frederic.roadsafetymate.scheduler;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.jalnerio.frederic.roadsafetymate.R;
import com.jalnerio.frederic.roadsafetymate.activity.RoadSafetyMateActivity;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.utils.TimeUtils;

public class NotificationHelper {

    /**
     * One fixed ID, so each post replaces the same notification and cancel removes it.
     */
    public static final int NOTIFICATION_ID = 1618;

    /**
     * Action set on the intent behind the quit button and quit text.
     */
    public static final String CLOSE_ACTION = "CLOSE";


    /**
     * Modes accepted by setNotification; each one picks the small icon, layout image, tint and
     * text, and becomes the stored status.
     */
    public static final int NOTIFICATION_MODE_STANDBY = 0;

    public static final int NOTIFICATION_MODE_ACCELERO = 1;

    public static final int NOTIFICATION_MODE_SPEED = 2;

    public static final int NOTIFICATION_MODE_NO_GPS = 3;

    public static final int NOTIFICATION_MODE_ACTIVE = 4;

    /**
     * OFF means nothing is posted; ON and AUTO are the statuses setNotificationFormer stores. Both
     * methods compare against the same field, and the mode values 1 and 2 equal ON and AUTO.
     */
    public static final int NOTIFICATION_STATUS_OFF = -1;
    public static final int NOTIFICATION_STATUS_ON = 1;
    public static final int NOTIFICATION_STATUS_AUTO = 2;

    /**
     * Looked up from the context on each post or removal.
     */
    NotificationManager mNotificationManager;
    /**
     * The last status actually posted, compared on each call to decide whether to notify again.
     */
    int notificationStatus = 0;


    Context context = null;
    /**
     * Last speed in km/h; -1 means unknown, and the speed line is then left empty.
     */
    int lastSpeed = -1;

    public NotificationHelper(Context _context) {

        context = _context;

        // Starting at OFF (-1), a value neither posting method computes, makes the first post on a
        // new instance always go through.
        notificationStatus = NOTIFICATION_STATUS_OFF;
        lastSpeed = -1;
    }

    /**
     * Clears the speed, and resets the status only when the manager is available, so the next post
     * is not suppressed.
     */
    public void removeNotification() {
        lastSpeed = -1;

        if (context != null) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.cancel(NOTIFICATION_ID);
                notificationStatus = NOTIFICATION_STATUS_OFF;
            }
        }
    }

    /**
     * Stores the speed only; it appears the next time setNotification actually posts in standby,
     * which requires a change of status.
     */
    public void setLastSpeed(int _lastSpeed) {
        lastSpeed = _lastSpeed;
    }

    public void setNotification(int _mode) {
        // An unknown mode leaves image and colorId at 0, which are not valid resource IDs, so the
        // lookups below throw and the catch drops the update.
        int newNotificationStatus = NOTIFICATION_MODE_STANDBY;


        if (UserConfiguration.getUserConf().isDisplayAutoModeIcon()) {
            android.support.v4.app.NotificationCompat.Builder mBuilder
                    = new android.support.v4.app.NotificationCompat.Builder(context);
            mBuilder.setColor(context.getResources().getColor(R.color.app_action_color));
            RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.main_notification_layout);

            // Title line: application name, " / ", then the current time.
            String currentTime = context.getResources().getString(R.string.app_name) + " / " + TimeUtils.getCurrentTimeAsString();

            String text = "";
            String vitesse = "";
            try {


                int image = 0;
                int colorId = 0;
                mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));


                if (_mode == NOTIFICATION_MODE_STANDBY) {
                    mBuilder.setSmallIcon(R.drawable.app_notification_auto);
                    image = R.drawable.app_notification_auto_blue;
                    text = "Avertisseur en veille.";
                    // Example: lastSpeed 42 shows "42 km/h"; the default -1 shows nothing.
                    if (lastSpeed != -1)
                        vitesse = lastSpeed + " km/h";
                    else
                        vitesse = "";
                    colorId = R.color.app_second_action;
                    newNotificationStatus = NOTIFICATION_MODE_STANDBY;
                } else if (_mode == NOTIFICATION_MODE_ACCELERO) {
                    mBuilder.setSmallIcon(R.drawable.app_notification_accelero);
                    image = R.drawable.app_notification_auto_blue;
                    text = "Analyse...";
                    colorId = R.color.app_second_action;
                    newNotificationStatus = NOTIFICATION_MODE_ACCELERO;
                } else if (_mode == NOTIFICATION_MODE_SPEED) {
                    mBuilder.setSmallIcon(R.drawable.app_notification_speed);
                    image = R.drawable.app_notification_auto_blue;
                    text = "Mesure de la vitesse GPS.";
                    colorId = R.color.app_second_action;
                    newNotificationStatus = NOTIFICATION_MODE_SPEED;
                } else if (_mode == NOTIFICATION_MODE_NO_GPS) {
                    mBuilder.setSmallIcon(R.drawable.app_notification_no_gps);
                    image = R.drawable.app_notification_auto_blue;
                    text = "GPS non disponible.";
                    colorId = R.color.app_second_action;
                    newNotificationStatus = NOTIFICATION_MODE_NO_GPS;
                } else if (_mode == NOTIFICATION_MODE_ACTIVE) {
                    mBuilder.setSmallIcon(R.drawable.app_notification_on);
                    image = R.drawable.app_notification_on_red;
                    text = "Avertisseur actif.";
                    colorId = R.color.app_action_color;
                    // Only active mode sets lights: the primary color, 300 ms on and 1000 ms off.
                    mBuilder.setLights(context.getResources().getColor(R.color.app_primary), 300, 1000);
                    newNotificationStatus = NOTIFICATION_MODE_ACTIVE;
                }

                // Decodes the layout image and tints it with the color chosen for the mode.
                Bitmap bMap = BitmapFactory.decodeResource(context.getResources(), image);
                bMap = changeImageColor(bMap, context.getResources().getColor(colorId));
                customView.setImageViewBitmap(R.id.notification_image, bMap);
                customView.setTextViewText(R.id.notification_app_name, currentTime);
                customView.setTextViewText(R.id.notification_text, text);
                customView.setTextViewText(R.id.notification_speed, vitesse);

                mBuilder.setContent(customView);

                // Ongoing and not auto-cancelled, so the user cannot swipe it away or dismiss it
                // by tapping, and the chronometer shows elapsed time.
                mBuilder.setAutoCancel(false);
                mBuilder.setOngoing(true);
                mBuilder.setUsesChronometer(true);

                // Secret visibility hides the notification on a secure lock screen.
                mBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);

                Intent closeAppIntent = new Intent(context, RoadSafetyMateActivity.class);
                // NEW_TASK with CLEAR_TASK opens the activity in a fresh task carrying the CLOSE
                // action.
                closeAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                closeAppIntent.setAction(CLOSE_ACTION);
                closeAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Both PendingIntents use request code 0, but their actions differ, so they
                // resolve to separate intents and do not overwrite each other.
                PendingIntent closeAppPendingIntent = PendingIntent.getActivity(context, 0, closeAppIntent, 0);
                customView.setOnClickPendingIntent(R.id.textViewQuit, closeAppPendingIntent);
                customView.setOnClickPendingIntent(R.id.buttonQuit, closeAppPendingIntent);


                Intent resultIntent = new Intent(context, RoadSafetyMateActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                resultIntent.setAction(Intent.ACTION_MAIN);
                resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);


                mBuilder.setContentIntent(pendingIntent);
                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Posting only on a status change means a new time or speed is not shown while the
                // mode stays the same.
                if (newNotificationStatus != notificationStatus) {
                    notificationStatus = newNotificationStatus;
                    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                }

            } catch (Exception nfe) {

            }
        }
    }

    /**
     * Chooses the look from the selected detector mode instead of a mode argument. In auto mode,
     * _goToSleep picks the standby look (stored as AUTO), otherwise the active look (stored as
     * ON). Manual mode always gives the active look with lights, stored as ON.
     */
    public void setNotificationFormer(boolean _goToSleep) {
        int newNotificationStatus = NOTIFICATION_STATUS_AUTO;
        if (UserConfiguration.getUserConf().isDisplayAutoModeIcon()) {
            android.support.v4.app.NotificationCompat.Builder mBuilder
                    = new android.support.v4.app.NotificationCompat.Builder(context);
            mBuilder.setColor(context.getResources().getColor(R.color.app_action_color));
            try {
                RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.main_notification_layout);

                String applicationName = context.getResources().getString(R.string.app_name);

                int image;
                String text;
                int colorId;


                int DETECTOR_MODE = UserConfiguration.getUserConf().getSelectedMode();

                if (DETECTOR_MODE == UserConfiguration.AUTO_MODE) {

                    if (_goToSleep) {
                        mBuilder.setSmallIcon(R.drawable.app_notification_auto);
                        image = R.drawable.app_notification_auto_blue;
                        text = "Avertisseur en veille.";
                        colorId = R.color.app_second_action;
                        newNotificationStatus = NOTIFICATION_STATUS_AUTO;
                    } else {
                        mBuilder.setSmallIcon(R.drawable.app_notification_on);
                        image = R.drawable.app_notification_on_red;
                        text = "Avertisseur actif.";
                        colorId = R.color.app_action_color;
                        newNotificationStatus = NOTIFICATION_STATUS_ON;
                    }
                } else if (DETECTOR_MODE == UserConfiguration.MANUAL_MODE) {
                    mBuilder.setSmallIcon(R.drawable.app_notification_on);
                    image = R.drawable.app_notification_on_red;
                    text = "Avertisseur actif.";
                    colorId = R.color.app_action_color;
                    mBuilder.setLights(context.getResources().getColor(R.color.app_primary), 300, 1000);
                    newNotificationStatus = NOTIFICATION_STATUS_ON;
                } else {
                    // Any other mode returns from inside the try without posting, and the stored
                    // status is left unchanged.
                    return;
                }

                Bitmap bMap = BitmapFactory.decodeResource(context.getResources(), image);
                bMap = changeImageColor(bMap, context.getResources().getColor(colorId));

                customView.setImageViewBitmap(R.id.notification_image, bMap);
                // The title here is the application name alone, with no time and no speed line.
                customView.setTextViewText(R.id.notification_app_name, applicationName);
                customView.setTextViewText(R.id.notification_text, text);

                mBuilder.setContent(customView);

                mBuilder.setAutoCancel(false);
                mBuilder.setOngoing(true);
                mBuilder.setUsesChronometer(true);

                mBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);

                Intent closeAppIntent = new Intent(context, RoadSafetyMateActivity.class);
                closeAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                closeAppIntent.setAction(CLOSE_ACTION);
                closeAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                PendingIntent closeAppPendingIntent = PendingIntent.getActivity(context, 0, closeAppIntent, 0);
                customView.setOnClickPendingIntent(R.id.textViewQuit, closeAppPendingIntent);
                customView.setOnClickPendingIntent(R.id.buttonQuit, closeAppPendingIntent);

                Intent resultIntent = new Intent(context, RoadSafetyMateActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                resultIntent.setAction(Intent.ACTION_MAIN);
                resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);


                mBuilder.setContentIntent(pendingIntent);
                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Same status check as setNotification, against the same field.
                if (newNotificationStatus != notificationStatus) {
                    notificationStatus = newNotificationStatus;
                    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                }

            } catch (Exception nfe) {

            }
        }
    }

    /**
     * Copies the source without its last column and last row, then redraws that copy onto itself
     * through a lighting filter. The filter scales each RGB channel by the matching channel of
     * color, so white pixels take the tint and dark pixels stay dark.
     */
    public static Bitmap changeImageColor(Bitmap sourceBitmap, int color) {
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
                sourceBitmap.getWidth() - 1, sourceBitmap.getHeight() - 1);
        Paint p = new Paint();
        ColorFilter filter = new LightingColorFilter(color, 1);
        p.setColorFilter(filter);

        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(resultBitmap, 0, 0, p);
        return resultBitmap;
    }

    /**
     * XOR with this mask flips the 24 color bits and keeps alpha, e.g. 0xFF102030 becomes
     * 0xFFEFDFCF.
     */
    private static final int RGB_MASK = 0x00FFFFFF;

    public Bitmap invert(Bitmap original) {
        // Create mutable Bitmap to invert, argument true makes it mutable
        Bitmap inversion = original.copy(Bitmap.Config.ARGB_8888, true);

        // Get info about Bitmap
        int width = inversion.getWidth();
        int height = inversion.getHeight();
        // Pixel count for the buffer; a 48 by 48 image gives 2304.
        int pixels = width * height;

        // Get original pixels
        int[] pixel = new int[pixels];
        // The stride equals the width, so the rows are packed one after another in the array.
        inversion.getPixels(pixel, 0, width, 0, 0, width, height);

        // Modify pixels
        for (int i = 0; i < pixels; i++)
            pixel[i] ^= RGB_MASK;

        // Set modified pixels
        inversion.setPixels(pixel, 0, width, 0, 0, width, height);

        // Return inverted Bitmap
        return inversion;
    }

    //Convert to negative
    public Bitmap ConvertToNegative(Bitmap sampleBitmap)
    {
        // Each RGB channel becomes 255 minus itself and alpha is kept; a red value of 200 becomes
        // 55.
        ColorMatrix negativeMatrix = new ColorMatrix(new float[]
                {
                        -1.0f, 0.0f, 0.0f, 0.0f, 255.0f,
                        0.0f, -1.0f, 0.0f, 0.0f, 255.0f,
                        0.0f, 0.0f, -1.0f, 0.0f, 255.0f,
                        0.0f, 0.0f, 0.0f, 1.0f, 0.0f
                });

        //Set color filter with above matrix as parameter of its constructor
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(negativeMatrix);

        // A mutable ARGB_8888 copy is required for the canvas, and it is then drawn onto itself
        // through the filter.
        Bitmap rBitmap = sampleBitmap.copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint();
        paint.setColorFilter(colorFilter);

        Canvas myCanvas = new Canvas(rBitmap);
        myCanvas.drawBitmap(rBitmap, 0, 0, paint);

        return rBitmap;
    }


}
