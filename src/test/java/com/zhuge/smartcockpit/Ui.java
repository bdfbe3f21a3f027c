/*
 * Static helpers for Robolectric tests: view lookups walk the tree parent-first, so "first" means
 * first in that order, and installApp registers fake apps with Robolectric's package manager. idle
 * advances the main looper's clock by a fixed amount, while waitFor keeps draining the looper in
 * real time until work from background threads arrives.
 */
package com.zhuge.smartcockpit;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: finding views by text or type, and letting the main looper and background threads run. */
final class Ui {
    private Ui() {
    }

    /**
     * Matches on prefix, so a label plus a status suffix still matches; throwing AssertionError
     * lets a call double as an assertion that the text is shown.
     */
    static TextView text(View root, String prefix) {
        for (TextView view : all(root, TextView.class)) {
            if (view.getText().toString().startsWith(prefix)) return view;
        }
        throw new AssertionError("no text starting with " + prefix);
    }

    /**
     * Unlike text, this needs an exact match and reports a boolean rather than failing.
     */
    static boolean shows(View root, String text) {
        return all(root, TextView.class).stream().anyMatch(v -> v.getText().toString().equals(text));
    }

    /**
     * Depth-first and parent before children, children left to right, with the root itself
     * included when it has the type.
     */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** Installs a fake app whose activity answers MAIN/LAUNCHER and the given extra filters. */
    static ComponentName installApp(Context context, String packageName, String label, boolean system, IntentFilter... filters) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = label;
        // nonLocalizedLabel is set on both the application and the activity so either label reads
        // without string resources.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(pm).installPackage(info);
        // The activity is always packageName + ".Main", for example com.example.player/.Main.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        // Every fake app answers MAIN/LAUNCHER; the given filters are added on top of it.
        IntentFilter launcher = new IntentFilter("android.intent.action.MAIN");
        launcher.addCategory("android.intent.category.LAUNCHER");
        shadowOf(pm).addIntentFilterForActivity(component, launcher);
        for (IntentFilter filter : filters) shadowOf(pm).addIntentFilterForActivity(component, filter);
        return component;
    }

    /**
     * Builds a VIEW filter with DEFAULT for one URI scheme, so an implicit view intent for that
     * scheme can resolve to the app.
     */
    static IntentFilter viewFilter(String scheme) {
        IntentFilter filter = new IntentFilter("android.intent.action.VIEW");
        filter.addCategory("android.intent.category.DEFAULT");
        filter.addDataScheme(scheme);
        return filter;
    }

    /** The next activity the given one started for a result, once the looper and threads bring it. */
    static android.content.Intent waitForResult(android.app.Activity activity) throws InterruptedException {
        // The peek leaves the intent queued, so the get that follows can consume it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    static void idle(long millis) {
        // Runs tasks that fall due as the looper's clock moves forward by this many milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for background threads that post back to it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 8-second limit is wall-clock time, since background threads run in real time, not on
        // the looper's clock.
        long deadline = System.nanoTime() + 8_000_000_000L;
        while (true) {
            // Runs what is already queued without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > deadline) throw new AssertionError("condition not reached in 8 s");
            // A short real sleep gives background threads time to post back before the next pass.
            Thread.sleep(10);
        }
    }
}
