package com.jalnerio.frederic.roadsafetymate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnerio.frederic.roadsafetymate.activity.StarterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part (Android, here Robolectric) and no more. Installs the app (first
 * install time = now), starts the backend stand-in and points the app's HTTP at it, lets media play,
 * launches the start screen, runs its looper a few seconds, prints the texts on screen and writes
 * target/start-screen.png. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.app.Application app = AppTestSupport.installFresh();
        BackendServer backend = AppTestSupport.startBackend();

        // Android launches each activity the app starts; at first run the start screen opens the help,
        // whose button (the one step a person takes here) brings the start screen back.
        Activity activity = launch(new Intent(app, StarterActivity.class));
        Intent next = startedActivity(activity);
        if (next != null) {
            Activity help = launch(next);
            help.findViewById(R.id.buttonHelpOk).performClick();
            activity = launch(startedActivity(help));
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/start-screen.png");
        backend.stop();
    }

    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        AppTestSupport.runFor(3000);
        System.out.println(activity.getClass().getSimpleName() + ":");
        printTexts(activity.getWindow().getDecorView());
        System.out.println("  (last message) " + ShadowToast.getTextOfLatestToast());
        return activity;
    }

    /** The app's own activity that this one started, if any (the permission request is not one). */
    private static Intent startedActivity(Activity activity) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null && intent.getComponent() == null) {
        }
        return intent;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
