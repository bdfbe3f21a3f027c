/*
 * Launches the packaged launcher activity under Robolectric while StubServers run, and advances
 * the main looper so posted work completes. It then saves a screenshot of the window and prints
 * the visible texts. If a text starting with the consent prefix is on screen, it clicks it,
 * accepts the dialog that opens, advances the looper again and saves a second screenshot. run,
 * show, print and find are static helpers shared by both steps.
 */
package com.zhuge.smartcockpit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.servers.StubServers;

/**
 * The start: launches the activity the packaged manifest names for MAIN/LAUNCHER in Robolectric (the
 * Android host here) with the stand-in servers up, lets it run, saves screenshots of the window to
 * target/start-*.png and prints what the screen shows; then agrees to the map's privacy dialog as a
 * driver would and shows the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCockpit {
    @Test
    public void start() throws Exception {
        // try-with-resources keeps the servers up for the whole run and closes them afterwards.
        try (StubServers ignored = StubServers.start()) {
            Application app = RuntimeEnvironment.getApplication();
            // The launcher class is read from the packaged manifest. If no MAIN/LAUNCHER activity
            // exists, launch is null and the next line throws.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            // setup drives the activity through create, start, resume and visible before the
            // looper is advanced.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            run(3);
            show(activity, "start-1-consent");
            // The map step runs only if a TextView whose text starts with this prefix exists;
            // otherwise only the first screenshot is taken.
            View consent = find(activity.getWindow().getDecorView(), "启用高德实时地图");
            if (consent != null) {
                consent.performClick();
                run(1);
                // The dialog the click opened is the latest one Robolectric tracked, and its
                // positive button counts as agreeing.
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                System.out.println("[对话框] " + shadowOf(dialog).getTitle());
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                run(3);
                show(activity, "start-2-map");
            }
        }
    }

    private static void run(int seconds) {
        // Robolectric's main looper is paused, so posted work does not run until this advances its
        // clock and runs every task due within the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, set by the 1280x720 dp landscape mdpi
        // qualifiers; native graphics mode makes draw render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Output goes to the directory named by the stub.build system property, or to target when
        // it is unset.
        File file = new File(System.getProperty("stub.build", "target"), name + ".png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " → " + file);
        print(root);
    }

    private static void print(View view) {
        // An invisible view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " / "));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        } else if (!(view instanceof ViewGroup) && view.getClass().getName().startsWith("com.")) {
            System.out.println("  [" + view.getClass().getSimpleName() + "]");
        }
    }

    private static View find(View view, String text) {
        // Searches depth-first and returns the first TextView whose text starts with the prefix;
        // visibility is not checked.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
