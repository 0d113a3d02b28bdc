/*
 * Drives StartupActivity under Robolectric against AppDriver's stub server, built from
 * MainActivityTest.data, from launch through SSO setup, browser sign-in, session storage, location
 * permission and the choice of location to open. Each test calls start for a fresh driver, then
 * launches intents through launch, build or relaunch. It asserts on two shared records: the server
 * request log collected in requests, and driver.log, which holds screen, list and dialog lines.
 * close empties both between launches, so sent and shown see only the latest run. tearDown stops
 * the driver and resets the location-sharing, campaign and Sku singletons that outlive a test.
 */
package com.valrorio.appviewer.activities;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.valrorio.appviewer.AppDriver;
import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.user.MeridianUserSession;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.campus.R;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.internal.analytics.MeridianAnalyticsTest;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.meridian.locationsharing.LocationSharing;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    /**
     * Wait limit passed to AppDriver.await and driver.run for every asynchronous step in this
     * class.
     */
    private static final int Q = 8000;
    /**
     * Swap pair for MainActivityTest.data that rewrites one latitude in the stub data; with it, a
     * 0,0 fix opens loc-north and a fix at latitude 0.45 opens loc-south.
     */
    private static final String[] SOUTH_FAR = {"\"latitude\": 0.02", "\"latitude\": 0.5"};
    /**
     * The stub server's request log; sent searches it as one string, so entries pile up until
     * close resets it.
     */
    private final ByteArrayOutputStream requests = new ByteArrayOutputStream();
    private AppDriver driver;
    private Application app;
    private WhitelabelPrefsManager prefs;

    /**
     * Stops any earlier driver, builds a new one over the swapped stub data and refreshes app and
     * prefs from it, so ssoConfiguration gets a fresh server for each configuration it tries.
     */
    private void start(String... swaps) throws Exception {
        String data = MainActivityTest.data(swaps);
        if (driver != null) {
            driver.stop();
            EventBus.getDefault().register(app);
        }
        driver = new AppDriver(data);
        app = driver.app;
        driver.server.logTo(new PrintStream(requests, true));
        prefs = WhitelabelPrefsManager.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        driver.stop();
        LocationSharing.shared().setCurrentUser(null);
        LocationSharing.shared().stopPostingLocationUpdates(app);
        CampaignsService.stopMonitoring(app, true);
        Sku.getShared().processJSONObject(new JSONObject());
    }

    /**
     * A null link gives the package's launcher intent, as a cold start would; any other link
     * becomes an ACTION_VIEW intent aimed at StartupActivity, as a deep link would.
     */
    private Intent launch(String link) {
        return link == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link), app, StartupActivity.class);
    }

    /**
     * Creates and starts the activity and hands its controller to the driver so destroyAll can
     * tear it down later.
     */
    private StartupActivity build(Intent intent) {
        var controller = Robolectric.buildActivity(StartupActivity.class, intent).setup();
        driver.controllers.add(controller);
        return controller.get();
    }

    /**
     * Waits until something has asked to start an activity, then pops that intent, so the next
     * call sees the one after it.
     */
    private Intent started() {
        AppDriver.await(() -> shadowOf(app).peekNextStartedActivity() != null, Q);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Destroys every activity the driver holds and empties both logs, so checks after the next
     * launch match only that launch.
     */
    private void close() {
        driver.destroyAll();
        requests.reset();
        driver.log.clear();
    }

    /**
     * With restart true, AppDriver state is reset and app.onCreate runs again to act like a new
     * process; with false, in-memory state is kept and only the activities are relaunched.
     */
    private Activity relaunch(String link, boolean restart) throws Exception {
        close();
        if (restart) {
            AppDriver.reset();
            app.onCreate();
        }
        return driver.run(launch(link), Q);
    }

    private boolean sent(String request) {
        return requests.toString().contains(request);
    }

    /**
     * A location counts as opened only when its detail request went out and MainActivity reached
     * the log; the trailing "?" means the id must be followed by the query string.
     */
    private boolean opened(String locationId) {
        return sent("GET /api/locations/" + locationId + "?") && shown("screen: MainActivity");
    }

    private boolean shown(String line) {
        return driver.log.toString().contains(line);
    }

    /**
     * Writes SSO settings into the whitelabel preferences as if fetched earlier, with saved_at set
     * minutes in the past (9 gives now minus 540000 ms). token replaces "/api/" in the secure base
     * URI to pick the token endpoint, and a null exchange points at the stub's /sso/userinfo.
     */
    private void cacheSso(long minutes, String token, String exchange) throws Exception {
        String root = driver.server.getBaseUri().replace("/api/", "");
        app.getSharedPreferences("whitelabel", 0).edit().putString("sso_info", new JSONObject()
                .put("client_id", "appviewer-example").put("authorization_endpoint", root + "/sso/authorize")
                .put("token_endpoint", driver.server.getSecureBaseUri().replace("/api/", token))
                .put("exchange_url", exchange == null ? root + "/sso/userinfo" : exchange).put("session_tag", "cached")
                .put("saved_at", System.currentTimeMillis() - minutes * 60000).toString()).commit();
    }

    /**
     * Flattens the current session to "token username sessionId", or null when there is none, so
     * one string comparison checks all three.
     */
    private static String session() {
        var session = MeridianApplication.getUserSession();
        return session == null ? null : session.getToken() + " " + session.getUsername() + " " + session.getSessionId();
    }

    /**
     * Cold-launches once and reads the authorization request URI from the authIntent extra, so
     * tests can check its query without a browser.
     */
    private Uri authorization() throws Exception {
        close();
        build(launch(null));
        return ((Intent) started().getParcelableExtra("authIntent")).getData();
    }

    /**
     * Counts Application/Launch event hits on the first tracker; tests compare before and after a
     * launch instead of assuming zero.
     */
    private static long launchEvents() throws Exception {
        return MeridianAnalyticsTest.trackers().get(0).getSentHits().stream()
                .filter(hit -> "Launch".equals(hit.get("&ea")) && "Application".equals(hit.get("&ec"))).count();
    }

    // Launch, SSO fetched, sign-in, session saved and expiring, 3 s fallback, new user.
    @Test
    public void launchAndSignIn() throws Exception {
        start(SOUTH_FAR);
        long launches = launchEvents();
        driver.run(launch(null), Q);
        // Exactly one launch event per cold start.
        assertEquals(launches + 1, launchEvents());
        assertTrue(prefs.isSessionActive() && shown("browser: signed in"));
        assertTrue(sent("GET /api/sso?app_id=YOUR_MERIDIAN_APP_ID&multi_location=true") && sent("GET /sso/userinfo"));
        assertEquals("appviewer-example", prefs.getSsoInfo().getClientId());
        String token = MeridianApplication.getAuthInfo().getAccessToken();
        assertEquals(token + " ada@example.edu example-sso", session());
        assertEquals(token + " Ada Lovelace", prefs.getAuthState().getAccessToken() + " " + prefs.getUserInfo().getName());
        // With no fix set, the nearby query uses 0,0, and with SOUTH_FAR applied loc-north is the
        // location opened.
        assertTrue(sent("nearby?lat=0.0&lng=0.0") && opened("loc-north"));
        AppDriver.await(() -> prefs.getFriendsUser() != null, Q);
        var user = prefs.getFriendsUser();
        // The generated location-sharing password is 1 to 26 lowercase base-32 digits.
        assertTrue(user.getPassword().matches("[0-9a-v]{1,26}"));
        assertEquals(user.getKey(), prefs.getLocationUserKeys().get("Ada Lovelace"));
        // Cleared so the StartupActivity started when the session ends is the next intent read at
        // the end.
        shadowOf(app).clearNextStartedActivities();
        // After 3000 s idle the session still holds the token; after a further 700 s it is gone
        // and StartupActivity is started again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3000));
        assertTrue(session().startsWith(token));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(700));
        assertNull(session());
        assertEquals(StartupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // Request 201, denial and location off continue; apps near 0,0 listed, the tapped one opens.
    @Test
    public void deniedPermissionAndLocationOff() throws Exception {
        start();
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        var location = shadowOf(app.getSystemService(LocationManager.class));
        location.setLocationEnabled(false);
        StartupActivity activity = build(launch(null));
        var request = shadowOf(activity).getLastRequestedPermission();
        // Fine and background location are requested together under code 201.
        assertEquals(201, request.requestCode);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION}, request.requestedPermissions);
        shadowOf(app).clearNextStartedActivities();
        // -1 is a denial for both; startup carries on by opening location settings and hiding its
        // progress bar.
        activity.onRequestPermissionsResult(201, request.requestedPermissions, new int[]{-1, -1});
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        View progress = activity.findViewById(R.id.startup_progress);
        assertEquals(View.GONE, progress.getVisibility());
        location.setLocationEnabled(true);
        // Switching location on and broadcasting the mode change resumes startup: the progress bar
        // shows again and the location picker opens.
        app.sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, progress.getVisibility());
        Activity picker = driver.run(started(), Q);
        assertTrue(sent("nearby?lat=0.0&lng=0.0") && driver.log.containsAll(List.of(
                "screen: StartupShowLocationsActivity", "  list item: South Campus", "  list item: North Campus")));
        ((ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 1, 1);
        driver.run(started(), Q);
        assertTrue(opened("loc-north"));
    }

    // SSO info cached under 10 minutes, else fetched; none or no client id: dialog; network error.
    @Test
    public void ssoConfiguration() throws Exception {
        // Two broken configurations, one with a blank client id and one where the sso array is
        // renamed so none is found; both end on the generic error dialog.
        for (String[] swap : new String[][]{{"appviewer-example", ""}, {"\"sso\": [", "\"sso\": [], \"x\": ["}}) {
            start(swap);
            driver.run(launch(null), Q);
            assertTrue(shown("Error: Something went wrong."));
        }
        // A 9-minute-old cache is used as is, with no /api/sso request.
        cacheSso(9, "/sso/token", null);
        assertEquals("appviewer-example", authorization().getQueryParameter("client_id"));
        assertFalse(sent("/api/sso"));
        // An 11-minute-old cache is fetched again; this driver still carries the second swap, so
        // the fetch finds no SSO entry and the error shows.
        cacheSso(11, "/sso/token", null);
        relaunch(null, false);
        assertTrue(sent("GET /api/sso?") && shown("Error: Something went wrong."));
        // With the server down the fetch fails: progress stops, the activity stays open, and no
        // new dialog replaces the last one.
        driver.server.stop();
        close();
        Object dialog = ShadowDialog.getLatestDialog();
        StartupActivity activity = build(launch(null));
        assertTrue(AppDriver.await(() -> activity.findViewById(R.id.startup_progress).getVisibility() == View.GONE, Q));
        assertFalse(activity.isFinishing());
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    // The authorization request carries the login hint; no browser gives its dialog.
    @Test
    public void signInHintAndBrowser() throws Exception {
        start();
        app.getSharedPreferences("whitelabel", 0).edit().putString("login_hint", "grace@example.edu").commit();
        assertEquals("grace@example.edu", authorization().getQueryParameter("login_hint"));
        // Without the stub browser package, the authorization intent has nothing to open it, which
        // gives its own error.
        shadowOf(app.getPackageManager()).removePackage("org.example.browser");
        relaunch(null, false);
        assertTrue(shown("Error: No web browser is available"));
    }

    // Failed authorization, token or profile exchange show dialogs; no exchange URL: ID-token path.
    @Test
    public void authorizationResponse() throws Exception {
        start();
        driver.setLocation(0.12, 0.05);
        // An authorization response carrying an access-denied error ends on the sign-in problem
        // dialog.
        driver.run(new Intent(app, StartupActivity.class).setAction("com.valrorio.meridian.HANDLE_AUTHORIZATION_RESPONSE")
                .putExtras(AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.toIntent()), Q);
        assertTrue(shown("Error: There was a problem signing you in."));
        // A token endpoint of /sso/none makes the token step fail; the dialog text is followed by
        // a detail in brackets.
        cacheSso(0, "/sso/none", null);
        relaunch(null, false);
        assertTrue(shown("Sign-in error: There was a problem signing you in.("));
        // The token call succeeds with 200, but an exchange URL of /sso/none makes the profile
        // step fail.
        cacheSso(0, "/sso/token", driver.server.getBaseUri().replace("/api/", "/sso/none"));
        relaunch(null, false);
        assertTrue(sent("POST /sso/token -> 200") && shown("Sign-in error: There was a problem signing you in."));
        // An empty exchange URL takes the ID-token path through /api/sso/exchange, and the session
        // id comes from the cached session_tag.
        cacheSso(0, "/sso/token", "");
        relaunch(null, false);
        assertTrue(sent("POST /api/sso/exchange") && opened("loc-north"));
        assertTrue(session().endsWith(" ada@example.edu cached"));
    }

    // Session reused unexpired, refreshed expired; failed refresh or new endpoints sign in again.
    @Test
    public void relaunchWithStoredSession() throws Exception {
        start();
        driver.setLocation(0.12, 0.05);
        driver.run(launch(null), Q);
        // The first auth state is serialized so it can be restored later, after a refresh has
        // replaced it.
        String state = prefs.getAuthState().jsonSerializeString();
        // expiresAt 1 puts the expiry in the past, which forces a refresh.
        UserSession expired = new UserSession.UserSessionBuilder().accessToken("old").expiresAt(1).build();
        MeridianApplication.setUserSession(null);
        // A stored, unexpired session is reused: no token call and no browser.
        relaunch(null, true);
        assertTrue(opened("loc-north") && !sent("/sso/token") && !shown("browser: signed in"));
        assertTrue(session().startsWith(prefs.getAuthState().getAccessToken() + " "));
        prefs.setAuthInfo(expired);
        prefs.setUserSession(new MeridianUserSession("example-sso", "ada@example.edu", "old"));
        relaunch(null, true);
        assertTrue(opened("loc-north") && sent("POST /sso/token -> 200") && !shown("browser: signed in"));
        // The refreshed session's token is used at once: nothing refused, no error dialog, no restart.
        assertFalse(sent("-> 401") || shown("No locations could be loaded."));
        // StartupActivity appears once in the log, so the refresh did not restart the screen.
        assertEquals(driver.log.indexOf("screen: StartupActivity"), driver.log.lastIndexOf("screen: StartupActivity"));
        String refreshed = MeridianApplication.getAuthInfo().getAccessToken();
        assertEquals(refreshed, prefs.getAuthState().getAccessToken());
        assertNotEquals(AuthState.jsonDeserialize(state).getAccessToken(), refreshed);
        // With the earlier auth state restored, the refresh is refused with 400 and sign-in goes
        // through the browser again.
        prefs.setAuthState(AuthState.jsonDeserialize(state));
        prefs.setAuthInfo(expired);
        relaunch(null, true);
        assertTrue(sent("POST /sso/token -> 400") && shown("browser: signed in") && opened("loc-north"));
        // A changed token endpoint in the cached SSO info forces a new sign-in, and the auth state
        // then keeps the new endpoint.
        cacheSso(0, "/sso/token?v=2", null);
        relaunch(null, true);
        assertTrue(shown("browser: signed in") && opened("loc-north"));
        assertTrue(prefs.getAuthState().getAuthorizationServiceConfiguration().tokenEndpoint.toString().endsWith("?v=2"));
    }

    // Link slug, id, meridian/sharing, other scheme dropped, else nearest; none: dialog; stored user.
    @Test
    public void routingByLinkOrFix() throws Exception {
        start(SOUTH_FAR);
        // At latitude 0.45 with SOUTH_FAR applied, the nearest location is loc-south.
        driver.setLocation(0.45, 0.05);
        driver.run(launch(null), Q);
        assertTrue(sent("nearby?lat=0.45&lng=0.05") && opened("loc-south"));
        AppDriver.await(() -> prefs.getFriendsUser() != null, Q);
        // The location-sharing user created on the first run; later restarts must reuse it rather
        // than post a new one.
        String key = prefs.getFriendsUser().getKey();
        // A slug link opens its location and the stored sharing user is reused with the same key.
        relaunch("campus://north", true);
        assertTrue(opened("loc-north") && !sent("POST /api/locationsharing/users "));
        assertEquals(key, LocationSharing.shared().getCurrentUser().getKey());
        relaunch("campus://loc-north", true);
        assertTrue(opened("loc-north"));
        // A link with another scheme is dropped and startup falls back to the nearest location.
        relaunch("https://north", true);
        assertTrue(opened("loc-south"));
        // A meridian/sharing link opens the location named in its locations parameter.
        relaunch("campus://meridian/sharing?locations=loc-harbor", true);
        assertTrue(opened("loc-harbor"));
        // A fix far from every stub location gives the no-locations dialog, and its positive
        // button finishes the activity.
        driver.setLocation(40, -75);
        Activity activity = relaunch(null, true);
        assertTrue(shown("Error: No locations could"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    // The OAuth redirect intent and a cancelled sign-in only close the screen.
    @Test
    public void redirectIntentOnlyCloses() throws Exception {
        start();
        long launches = launchEvents();
        // The OAuth redirect URI and the failed-authorization action both finish at once, with no
        // launch event, no session and no activity started.
        assertTrue(build(launch("com.valrorio.meridiantest://redirect_oauth?code=x")).isFinishing());
        assertTrue(build(new Intent(app, StartupActivity.class).setAction("com.valrorio.meridian.FAILED_AUTHORIZATION_RESPONSE")).isFinishing());
        assertEquals(launches, launchEvents());
        assertFalse(prefs.isSessionActive());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
