/*
 * Walks the app through the activities it starts, one after another. run builds each started
 * activity and steps the main looper until a new activity or dialog appears or a quiet period
 * passes. It then reports what it sees and lets act take the user's turn. The constructor points
 * both the app's preferences and the SDK at the local server before any screen exists. Every built
 * activity stays in controllers, which finishFinished, destroyAll and stop walk. stop and reset
 * clear the static state a new process would not have.
 */
package com.valrorio.appviewer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.campus.R;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.server.ApiServer;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.openid.appauth.AuthorizationManagementActivity;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app under Robolectric against the local stand-in server: starts the activities the app starts, plays
 * the browser's part of the SSO sign-in, and reports each screen and dialog.
 */
public class AppDriver {

    public final ApiServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every reported line, in order; reportFragment also reads it so each fragment class is
     * reported only once.
     */
    public final List<String> log = new ArrayList<>();
    /**
     * Every activity built, in start order; finished and destroyed ones stay in the list.
     */
    public final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /**
     * When null, lines are only added to log.
     */
    public PrintStream out;
    /**
     * The last dialog reported, so the same dialog is not reported or handed to act again.
     */
    private Dialog lastDialog;

    public AppDriver(String data) throws Exception {
        // The server's base URI goes into both the app's preferences and the SDK before any
        // activity starts, so the app's requests reach it.
        server = ApiServer.start(data);
        server.installTrust();
        WhitelabelPrefsManager.getInstance().setApiBaseUri(server.getBaseUri());
        Meridian.getShared().setAPIBaseUri(server.getBaseUri());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        installBrowser();
    }

    /** A browser the SSO sign-in can open (the runner plays its part in authorize). */
    private void installBrowser() {
        // A browser activity matching VIEW/BROWSABLE http and https links, so the sign-in has an
        // app in which to open the authorization URL.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.browser";
        info.activityInfo.name = "Browser";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "org.example.browser";
        info.filter = new IntentFilter(Intent.ACTION_VIEW);
        info.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        info.filter.addDataScheme("http");
        info.filter.addDataScheme("https");
        Intent browse = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browse, info);
        // The package is also installed with a signature, so lookups of the browser's package by
        // name succeed.
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "org.example.browser";
        pkg.signatures = new Signature[]{new Signature("00")};
        shadowOf(app.getPackageManager()).installPackage(pkg);
    }

    /** The device's location fix, as the location service reports it. */
    public void setLocation(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(20f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** Runs the main looper (its clock kept close to real time) until the condition holds or the time is up. */
    public static boolean await(BooleanSupplier condition, long millis) {
        // Each pass advances the looper's clock 20 ms and sleeps 20 ms of real time, so both
        // clocks move at about the same pace. The condition is checked after each advance, so a
        // condition that already holds returns true even with millis 0.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Starts the intent and then every activity the app starts in turn, until nothing new happens for the given time. */
    public Activity run(Intent intent, long quietMillis) throws Exception {
        // Returns the last app activity built, or null if none was built; authorize and intents
        // for other apps leave it unchanged.
        Activity last = null;
        while (intent != null) {
            // For an intent without a component, the data URI is used as the name, or "null" when
            // there is none.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : String.valueOf(intent.getData());
            Intent outside = null;
            // AppAuth's management activity is handled by authorize instead of being built as a
            // screen.
            if (name.equals(AuthorizationManagementActivity.class.getName())) {
                authorize(intent);
            } else if (name.startsWith("com.valrorio.")) {
                // Finishing every screen, then running finishFinished, destroys the older screens
                // before the new one is built.
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) { // the task's screens go first
                    for (ActivityController<? extends Activity> controller : controllers) {
                        controller.get().finish();
                    }
                    finishFinished();
                }
                @SuppressWarnings("unchecked")
                Class<Activity> type = (Class<Activity>) Class.forName(name);
                // setup takes the activity through create, start and resume, so its first screen
                // exists before the wait below.
                ActivityController<Activity> controller = Robolectric.buildActivity(type, intent).setup();
                controllers.add(controller);
                last = controller.get();
                report("screen: " + type.getSimpleName());
            } else {
                report("intent: " + intent.getAction() + " " + name);
                // Another app's intent is only reported, and handed once to act as outside.
                outside = intent;
            }
            boolean acted = true;
            while (acted) {
                // The wait ends after quietMillis when nothing new appears; its result is ignored
                // because the checks below run either way.
                await(() -> shadowOf(app).peekNextStartedActivity() != null || newDialog(), quietMillis);
                finishFinished();
                reportFragment(last);
                Dialog dialog = null;
                if (newDialog()) {
                    dialog = lastDialog = ShadowDialog.getLatestDialog();
                    report("dialog: " + text(lastDialog, R.id.alertTitle) + ": " + text(lastDialog, android.R.id.message));
                }
                // act is skipped while a started activity is pending, so the outer loop handles
                // that activity first. outside is cleared so it is offered on the first pass only.
                acted = shadowOf(app).peekNextStartedActivity() == null && act(last, dialog, outside);
                outside = null;
            }
            // Takes the next started activity off the queue; null ends the run.
            intent = shadowOf(app).getNextStartedActivity();
        }
        return last;
    }

    /** The user's part on the screen, a new dialog, or another app's screen (the runner's; tests take none): true if taken. */
    protected boolean act(Activity screen, Dialog dialog, Intent outside) {
        // Returns false, so a plain driver only watches, and each screen gets one quiet period.
        return false;
    }

    /** The browser's part: sends the authorization request to the provider and hands its redirect back to AppAuth. */
    private void authorize(Intent management) throws Exception {
        // setup makes AppAuth start the browser intent, which the next line takes off the queue.
        ActivityController<AuthorizationManagementActivity> controller =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, management).setup();
        Intent browse = shadowOf(app).getNextStartedActivity();
        HttpURLConnection connection = (HttpURLConnection) new URL(browse.getData().toString()).openConnection();
        // Redirects are not followed, so the provider's redirect to the app arrives in the
        // Location header instead of being fetched.
        connection.setInstanceFollowRedirects(false);
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();
        // Only the scheme is reported, not the redirect's query with its authorization values.
        report("browser: signed in, redirect " + Uri.parse(redirect).getScheme());
        // Pausing, then newIntent and resume, replays the browser handing its redirect back to the
        // paused activity.
        controller.pause().newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(app, Uri.parse(redirect))).resume();
        controllers.add(controller);
    }

    /** The analytics events the stand-in server has received, as it lists them. */
    public String analyticsAtServer() throws Exception {
        return new String(new URL(server.getBaseUri() + "analytics/events").openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Takes every screen not yet destroyed through the rest of its life cycle, as when the process ends. */
    public void destroyAll() {
        for (ActivityController<? extends Activity> controller : controllers) {
            // Screens that are already destroyed are skipped, so none is destroyed twice.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** Takes the activities that called finish() through the rest of their life cycle, as the system does. */
    private void finishFinished() {
        for (ActivityController<? extends Activity> controller : controllers) {
            // Each finished activity is destroyed and reported once, since later passes see it as
            // destroyed.
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
                report("closed: " + controller.get().getClass().getSimpleName());
            }
        }
    }

    private boolean newDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts as new only if it differs from the last one reported and is still
        // showing.
        return dialog != null && dialog != lastDialog && dialog.isShowing();
    }

    private void reportFragment(Activity activity) {
        // The first child of the content view, or null without an activity. Unlike fragments,
        // ListView items are reported again on every pass.
        View content = activity == null ? null : ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (content instanceof ListView && !activity.isFinishing()) {
            ListView list = (ListView) content;
            for (int i = 0; i < list.getCount(); i++) {
                report("  list item: " + list.getItemAtPosition(i));
            }
        }
        if (activity instanceof FragmentActivity && !activity.isFinishing()) {
            // The fragment in R.id.container is reported by class name the first time that line is
            // missing from log.
            Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment != null && !log.contains("fragment: " + fragment.getClass().getSimpleName())) {
                report("fragment: " + fragment.getClass().getSimpleName());
            }
        }
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Gives empty text when the dialog lacks the view or the view is not a TextView, e.g. a
        // dialog with no title.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    protected void report(String line) {
        log.add(line);
        if (out != null) {
            out.println(line);
        }
    }

    /** Clears what a process restart clears: the app's statics, its bus registrations and the server. */
    public void stop() throws Exception {
        // The server stops first. Each activity is then taken off the process-wide default
        // EventBus, which would otherwise keep delivering events to it in a later run.
        server.stop();
        for (ActivityController<? extends Activity> controller : controllers) {
            if (EventBus.getDefault().isRegistered(controller.get())) {
                EventBus.getDefault().unregister(controller.get());
            }
        }
        reset();
    }

    public static void reset() throws Exception {
        EventBus.getDefault().unregister(RuntimeEnvironment.getApplication());
        // Clears the app's static state as a process restart would; stored preferences are left.
        MeridianApplication.currentApp = null;
        MeridianApplication.authInfo = null;
        MeridianApplication.userInfo = null;
        MeridianApplication.userSession = null;
        MeridianApplication.apps.clear();
        MeridianApplication.placemarkMaps.clear();
        // appReady is private, so it is reset through reflection, with null as the target because
        // the field is static.
        Field ready = MeridianApplication.class.getDeclaredField("appReady");
        ready.setAccessible(true);
        ready.set(null, false);
    }
}
