/*
 * Picks another app's home-screen activity as a fallback launcher, stores it in private shared
 * preferences, and allows this app's own HOME alias to be enabled only after a return test
 * recorded against that exact component. discover, ensureSaved and candidates build scored
 * candidates from home-intent queries, and saveCandidate wipes any earlier test result whenever
 * the stored component changes. The test runs as launchForTest, which sets a pending flag, then
 * confirmTestPassed, which records the tested package and class. isTestPassed gates
 * enableHomeAfterTest, and openHomeSelection only proceeds once the alias is enabled. Outcomes are
 * logged through RuntimeReport.
 */
package com.zhuge.smartcockpit;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class OriginalLauncherManager {
    private static final String PREF = "launcher_safety";
    private static final String KEY_PACKAGE = "oem_package";
    private static final String KEY_CLASS = "oem_class";
    private static final String KEY_TEST_PASSED = "oem_test_passed";
    /**
     * The tested package and class tie a pass to one component, so a pass cannot carry over to a
     * different saved launcher.
     */
    private static final String KEY_TESTED_PACKAGE = "tested_oem_package";
    private static final String KEY_TESTED_CLASS = "tested_oem_class";
    /**
     * Pending flag and its timestamp are written before the external launcher opens, so they
     * persist while the user is away.
     */
    private static final String KEY_TEST_PENDING = "oem_test_pending";
    private static final String KEY_PENDING_AT = "oem_test_pending_at";
    private static final String HOME_ALIAS = "com.zhuge.smartcockpit.HomeAlias";
    private static final String ACTION_MANAGE_DEFAULT_APPS = "android.settings.MANAGE_DEFAULT_APPS_SETTINGS";

    public static final class Candidate {
        public final ComponentName component;
        public final String label;
        public final boolean systemApp;
        /**
         * Used only to order results in discover and candidates; candidates rebuilt by saved carry
         * 0.
         */
        private final int score;

        Candidate(ComponentName component, String label, boolean systemApp, int score) {
            this.component = component;
            this.label = label;
            this.systemApp = systemApp;
            this.score = score;
        }
    }

    private OriginalLauncherManager() {}

    /**
     * Tries the system's default home resolution first; toCandidate returns null when that is this
     * app, and resolver-like components are skipped, so either case falls through to ranking every
     * home activity. Returns null when nothing qualifies, and saves whatever it returns.
     */
    public static Candidate discover(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = homeIntent();
        Candidate resolved = toCandidate(context, pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY));
        if (resolved != null && !looksLikeResolver(resolved.component)) {
            saveCandidate(context, resolved);
            return resolved;
        }

        List<Candidate> all = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(intent, PackageManager.MATCH_ALL)) {
            Candidate candidate = toCandidate(context, info);
            if (candidate != null && !looksLikeResolver(candidate.component)) all.add(candidate);
        }
        if (all.isEmpty()) return null;
        // Sorts by descending score; Collections.sort is stable, so equal scores keep the query's
        // order.
        Collections.sort(all, (a, b) -> Integer.compare(b.score, a.score));
        Candidate selected = all.get(0);
        saveCandidate(context, selected);
        return selected;
    }

    /**
     * Rebuilds the candidate from preferences on every call, returning null when either key is
     * empty, the activity no longer resolves, or its label or flags cannot be read.
     */
    public static Candidate saved(Context context) {
        SharedPreferences prefs = prefs(context);
        String pkg = prefs.getString(KEY_PACKAGE, "");
        String cls = prefs.getString(KEY_CLASS, "");
        if (pkg.isEmpty() || cls.isEmpty()) return null;
        ComponentName component = new ComponentName(pkg, cls);
        if (!isLaunchable(context, component)) return null;
        try {
            PackageManager pm = context.getPackageManager();
            CharSequence label = pm.getActivityInfo(component, 0).loadLabel(pm);
            boolean system = (pm.getApplicationInfo(pkg, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            return new Candidate(component, String.valueOf(label), system, 0);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static Candidate ensureSaved(Context context) {
        Candidate saved = saved(context);
        return saved != null ? saved : discover(context);
    }

    /**
     * Unlike discover, this saves nothing; it only lists deduplicated, non-resolver candidates by
     * descending score.
     */
    public static List<Candidate> candidates(Context context) {
        List<Candidate> all = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        for (ResolveInfo info : pm.queryIntentActivities(homeIntent(), PackageManager.MATCH_ALL)) {
            Candidate candidate = toCandidate(context, info);
            if (candidate == null || looksLikeResolver(candidate.component)) continue;
            boolean duplicate = false;
            for (Candidate item : all) {
                if (item.component.equals(candidate.component)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) all.add(candidate);
        }
        Collections.sort(all, (a, b) -> Integer.compare(b.score, a.score));
        return all;
    }

    /**
     * Marks the pass directly without a launch test. saveCandidate runs first because, when the
     * component differs, it calls invalidateTest, which would erase a pass written before it (and
     * also disables the alias).
     */
    public static boolean selectBackup(Context context, Candidate candidate) {
        if (candidate == null || !isLaunchable(context, candidate.component)) return false;
        saveCandidate(context, candidate);
        // commit writes synchronously and returns whether the write succeeded, which becomes the
        // method's result.
        boolean stored = prefs(context).edit()
                .putBoolean(KEY_TEST_PASSED, true)
                .putString(KEY_TESTED_PACKAGE, candidate.component.getPackageName())
                .putString(KEY_TESTED_CLASS, candidate.component.getClassName())
                .remove(KEY_TEST_PENDING)
                .remove(KEY_PENDING_AT)
                .commit();
        RuntimeReport.event(context, stored
                ? "用户直接选择备用桌面 " + candidate.component.flattenToShortString()
                : "备用桌面选择保存失败");
        return stored;
    }

    /**
     * When this app is the current default home, toCandidate returns null and this returns false
     * without saving.
     */
    public static boolean saveCurrentDefaultAsBackup(Context context) {
        ResolveInfo info = context.getPackageManager().resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        Candidate current = toCandidate(context, info);
        if (current == null || looksLikeResolver(current.component)) return false;
        return selectBackup(context, current);
    }

    public static boolean launchForTest(Activity activity) {
        Candidate candidate = ensureSaved(activity);
        if (candidate == null) return false;
        // Persisted with commit before launching; if it fails, nothing is launched so no pending
        // state is left unrecorded.
        boolean prepared = prefs(activity).edit()
                .putBoolean(KEY_TEST_PENDING, true)
                .putLong(KEY_PENDING_AT, System.currentTimeMillis())
                .commit();
        if (!prepared) {
            RuntimeReport.event(activity, "原厂桌面测试未启动：无法持久化待确认状态");
            return false;
        }
        if (!launch(activity, candidate.component)) {
            // A failed launch clears the pending flag so statusText does not report a return
            // awaiting confirmation.
            clearPendingTest(activity);
            RuntimeReport.event(activity, "原厂桌面测试未启动：原厂桌面组件无法打开 "
                    + candidate.component.flattenToShortString());
            return false;
        }
        RuntimeReport.event(activity, "已打开原厂桌面，等待用户返回确认 "
                + candidate.component.flattenToShortString());
        return true;
    }

    public static boolean hasPendingTest(Context context) {
        return prefs(context).getBoolean(KEY_TEST_PENDING, false);
    }

    public static boolean confirmTestPassed(Context context) {
        // Re-reads the saved component, so one uninstalled or removed since the launch invalidates
        // the test instead of passing it.
        Candidate candidate = saved(context);
        if (candidate == null) {
            invalidateTest(context);
            RuntimeReport.event(context, "原厂桌面测试确认失败：已保存组件不再可用");
            return false;
        }
        boolean stored = prefs(context).edit()
                .putBoolean(KEY_TEST_PASSED, true)
                .putString(KEY_TESTED_PACKAGE, candidate.component.getPackageName())
                .putString(KEY_TESTED_CLASS, candidate.component.getClassName())
                .remove(KEY_TEST_PENDING)
                .remove(KEY_PENDING_AT)
                .commit();
        RuntimeReport.event(context, stored
                ? "原厂桌面返回测试已通过 " + candidate.component.flattenToShortString()
                : "原厂桌面返回测试无法写入持久化状态");
        return stored;
    }

    /**
     * Clears the pass, the pending state and the tested identity, then disables the alias, so a
     * stale pass can never keep HOME eligibility.
     */
    public static void invalidateTest(Context context) {
        prefs(context).edit()
                .putBoolean(KEY_TEST_PASSED, false)
                .remove(KEY_TEST_PENDING)
                .remove(KEY_PENDING_AT)
                .remove(KEY_TESTED_PACKAGE)
                .remove(KEY_TESTED_CLASS)
                .commit();
        setHomeAliasEnabled(context, false);
        RuntimeReport.event(context, "原厂桌面返回测试已失效，HOME 资格已关闭");
    }

    public static boolean isTestPassed(Context context) {
        SharedPreferences prefs = prefs(context);
        Candidate candidate = saved(context);
        // All four must hold: with the pass flag true but tested class "A" and saved class "B",
        // the result is false.
        return prefs.getBoolean(KEY_TEST_PASSED, false)
                && candidate != null
                && candidate.component.getPackageName().equals(prefs.getString(KEY_TESTED_PACKAGE, ""))
                && candidate.component.getClassName().equals(prefs.getString(KEY_TESTED_CLASS, ""));
    }

    /**
     * Returns true once the alias read-back confirms it enabled, even when the home query has not
     * listed it yet.
     */
    public static boolean enableHomeAfterTest(Context context) {
        if (!isTestPassed(context)) {
            RuntimeReport.event(context, "HOME 资格启用失败：原厂桌面返回测试尚未通过");
            return false;
        }
        if (!setHomeAliasEnabled(context, true)) {
            RuntimeReport.event(context, "HOME 资格启用失败：系统拒绝启用 HomeAlias");
            return false;
        }
        if (isSmartHomeVisible(context)) {
            RuntimeReport.event(context, "HOME 资格已启用且系统已识别 HomeAlias");
        } else {
            RuntimeReport.event(context, "HOME 资格已启用；系统查询存在刷新延迟，将继续打开主页选择器");
        }
        return true;
    }

    public static boolean returnToOriginal(Context context, boolean closeSmartHome) {
        Candidate candidate = ensureSaved(context);
        if (candidate == null) return false;
        // Disabling before launching means the alias is already off while the original launcher
        // comes up.
        if (closeSmartHome) setHomeAliasEnabled(context, false);
        return launch(context, candidate.component);
    }

    public static boolean disableSmartHomeForRecovery(Context context) {
        boolean disabled = setHomeAliasEnabled(context, false);
        RuntimeReport.event(context, disabled
                ? "崩溃恢复已撤销本应用 HOME 资格"
                : "崩溃恢复撤销 HOME 资格失败");
        return disabled;
    }

    public static boolean openHomeSelection(Activity activity, int requestCode) {
        // Without the enabled alias the system chooser would not list this app, so it is not
        // opened.
        if (!isHomeAliasEnabled(activity)) return false;

        // Fallback order is the HOME role request on API 29 and later, then home settings, then
        // default-apps settings; each settings screen is used only if it resolves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                RoleManager roleManager = activity.getSystemService(RoleManager.class);
                if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
                    Intent roleIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME);
                    activity.startActivityForResult(roleIntent, requestCode);
                    RuntimeReport.event(activity, "已打开 Android HOME 角色选择器");
                    return true;
                }
            } catch (Exception exception) {
                // An exception here is logged and control falls through to the settings screens
                // rather than returning.
                RuntimeReport.error(activity, "HOME 角色选择器打开失败，准备降级", exception);
            }
        }

        if (startResolved(activity, new Intent(Settings.ACTION_HOME_SETTINGS))) {
            RuntimeReport.event(activity, "已打开系统默认主页设置");
            return true;
        }
        if (startResolved(activity, new Intent(ACTION_MANAGE_DEFAULT_APPS))) {
            RuntimeReport.event(activity, "已降级打开系统默认应用设置");
            return true;
        }
        RuntimeReport.event(activity, "系统未提供 HOME 角色或默认主页设置入口");
        return false;
    }

    /**
     * Compares package only, so any home activity of this app, including the alias, counts.
     */
    public static boolean isCurrentDefaultHome(Context context) {
        ResolveInfo info = context.getPackageManager().resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /**
     * Requires both the enabled setting and an entry in the live home query; either can lag, hence
     * the separate check.
     */
    public static boolean isSmartHomeVisible(Context context) {
        ComponentName alias = homeAlias(context);
        if (context.getPackageManager().getComponentEnabledSetting(alias)
                != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            return false;
        }
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(
                homeIntent(), PackageManager.MATCH_ALL)) {
            if (info.activityInfo == null) continue;
            ComponentName candidate = new ComponentName(info.activityInfo.packageName,
                    info.activityInfo.name);
            if (alias.equals(candidate)) return true;
        }
        return false;
    }

    private static boolean isHomeAliasEnabled(Context context) {
        return context.getPackageManager().getComponentEnabledSetting(homeAlias(context))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    public static String statusText(Context context) {
        Candidate candidate = saved(context);
        if (candidate == null) return "尚未识别原厂桌面";
        String suffix;
        // Earlier branches win: being the default home hides test status, and a pass hides a
        // pending flag.
        if (isCurrentDefaultHome(context)) {
            suffix = " · 当前默认主页";
        } else if (isTestPassed(context)) {
            suffix = isSmartHomeVisible(context)
                    ? " · 已通过测试，HOME资格已启用"
                    : " · 已通过返回测试";
        } else if (hasPendingTest(context)) {
            suffix = " · 已返回待确认";
        } else {
            suffix = " · 等待返回测试";
        }
        return candidate.label + "\n" + candidate.component.flattenToShortString() + suffix;
    }

    /**
     * Drops this app's own package and unresolvable components, then scores by substring matches
     * on the lowercased "package class label" text. A system app whose text contains "home" and
     * "car" scores 100 + 60 + 20 = 180; matching several words in one group adds that group once.
     * toLowerCase leaves the Chinese terms unchanged.
     */
    private static Candidate toCandidate(Context context, ResolveInfo info) {
        if (info == null || info.activityInfo == null) return null;
        String pkg = info.activityInfo.packageName;
        String cls = info.activityInfo.name;
        if (pkg == null || cls == null || pkg.equals(context.getPackageName())) return null;
        ComponentName component = new ComponentName(pkg, cls);
        if (!isLaunchable(context, component)) return null;
        PackageManager pm = context.getPackageManager();
        boolean system = (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        CharSequence label = info.loadLabel(pm);
        String lowered = (pkg + " " + cls + " " + label).toLowerCase(Locale.ROOT);
        int score = 0;
        if (system) score += 100;
        if (lowered.contains("launcher") || lowered.contains("home")) score += 60;
        if (lowered.contains("桌面") || lowered.contains("主页")) score += 50;
        if (lowered.contains("syu") || lowered.contains("fyt")
                || lowered.contains("hct") || lowered.contains("car") || lowered.contains("haoke")) {
            score += 20;
        }
        return new Candidate(component, String.valueOf(label), system, score);
    }

    /**
     * Substring tests on the lowercased short name; any Settings or SystemUI component is
     * excluded, not just chooser screens.
     */
    private static boolean looksLikeResolver(ComponentName component) {
        String value = component.flattenToShortString().toLowerCase(Locale.ROOT);
        return value.contains("resolveractivity")
                || value.contains("chooseractivity")
                || value.contains("com.android.settings")
                || value.contains("systemui");
    }

    /**
     * Only checks that the activity is known to the package manager; it does not check exported or
     * enabled state.
     */
    private static boolean isLaunchable(Context context, ComponentName component) {
        try {
            context.getPackageManager().getActivityInfo(component, 0);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean launch(Context context, ComponentName component) {
        try {
            Intent intent = homeIntent();
            intent.setComponent(component);
            // NEW_TASK is required when the context is not an Activity, as in returnToOriginal,
            // which takes a plain Context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void saveCandidate(Context context, Candidate candidate) {
        SharedPreferences prefs = prefs(context);
        String oldPackage = prefs.getString(KEY_PACKAGE, "");
        String oldClass = prefs.getString(KEY_CLASS, "");
        // A first save, with no stored package, never counts as a change; a different package or a
        // different class does.
        boolean changed = !oldPackage.isEmpty()
                && (!oldPackage.equals(candidate.component.getPackageName())
                || !oldClass.equals(candidate.component.getClassName()));
        prefs.edit()
                .putString(KEY_PACKAGE, candidate.component.getPackageName())
                .putString(KEY_CLASS, candidate.component.getClassName())
                .commit();
        // Invalidation runs after the new component is written, so the stored identity and the
        // cleared test agree.
        if (changed) {
            invalidateTest(context);
            RuntimeReport.event(context, "原厂桌面组件发生变化，旧测试已失效："
                    + oldPackage + "/" + oldClass + " -> " + candidate.component.flattenToShortString());
        }
    }

    private static boolean setHomeAliasEnabled(Context context, boolean enabled) {
        ComponentName alias = homeAlias(context);
        int state = enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        try {
            context.getPackageManager().setComponentEnabledSetting(alias, state,
                    PackageManager.DONT_KILL_APP);
            // Reads the state back, so a request the system ignores still returns false.
            return context.getPackageManager().getComponentEnabledSetting(alias) == state;
        } catch (Exception error) {
            RuntimeReport.error(context, "切换 HOME 组件失败 enabled=" + enabled, error);
            return false;
        }
    }

    private static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addCategory(Intent.CATEGORY_DEFAULT);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static void clearPendingTest(Context context) {
        prefs(context).edit()
                .remove(KEY_TEST_PENDING)
                .remove(KEY_PENDING_AT)
                .commit();
    }

    private static ComponentName homeAlias(Context context) {
        return new ComponentName(context.getPackageName(), HOME_ALIAS);
    }

    /**
     * Checking resolution first turns a missing settings screen into false instead of relying on
     * the exception.
     */
    private static boolean startResolved(Context context, Intent intent) {
        try {
            if (intent.resolveActivity(context.getPackageManager()) == null) return false;
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
