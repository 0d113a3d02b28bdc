/*
 * Exercises MeridianApplication's static helpers and event handlers: SDK settings and
 * environments, persistence of the current app, opening a shared location, location-sharing login
 * and logout, restarts and sharing modes. State is shared through process-wide singletons (the
 * default EventBus, WhitelabelPrefsManager, LocationSharing, Meridian, Sku). setUp strips stale
 * subscribers and registers the application and this test, and tearDown undoes each change. Tests
 * that need network replies build an AppDriver around the stub JSON, and tearDown stops its
 * server. The class is its own SharedLocationListener, so loader callbacks and login results land
 * in one ordered results list that tests wait on.
 */
package com.valrorio.appviewer;

import static com.valrorio.appviewer.MeridianApplication.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;

import com.valrorio.appviewer.activities.*;
import com.valrorio.appviewer.app.AppEntry;
import com.valrorio.appviewer.events.*;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.user.*;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.meridian.locationsharing.*;

import java.lang.reflect.*;
import java.nio.file.*;
import java.util.*;

import org.greenrobot.eventbus.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeridianApplicationTest implements SharedLocationLoader.SharedLocationListener {

    /**
     * Expected prefix of nextScreen strings for StartupActivity starts.
     */
    private static final String STARTUP = StartupActivity.class.getName();
    /**
     * Flags that each activity start checked here is expected to carry; nextScreen prints them as
     * their combined int value.
     */
    private static final int FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    private final EventBus bus = EventBus.getDefault();
    private final MeridianApplication app = (MeridianApplication) RuntimeEnvironment.getApplication();
    private final LocationSharing sharing = LocationSharing.shared();
    /**
     * Holds Boolean login outcomes and the loader's "loaded"/"failed" strings in arrival order, so
     * toString comparisons check the order across both sources.
     */
    private final List<Object> results = new ArrayList<>();
    private final WhitelabelPrefsManager prefs = WhitelabelPrefsManager.getInstance();
    /**
     * Set only by tests that need the stub server; tearDown stops its server only when it is
     * present.
     */
    private AppDriver driver;
    /**
     * Raw stub JSON, re-read for each test; sharingLoginFetched edits it before building the
     * driver.
     */
    private String data;

    @Before
    public void setUp() throws Exception {
        // A relative path resolves against the working directory, so tests must run from the
        // module directory.
        data = Files.readString(Paths.get("stubs/example-data.json"));
        // The default bus is a static singleton, so subscribers from earlier tests can still be
        // registered; they are found by reading EventBus's private typesBySubscriber map.
        Field f = EventBus.class.getDeclaredField("typesBySubscriber");
        f.setAccessible(true);
        // Keys are copied first because unregister removes entries from this same map during the
        // loop.
        for (Object stale : new ArrayList<>(((Map<?, ?>) f.get(bus)).keySet())) {
            bus.unregister(stale);
        }
        // Registers the application so events posted below, such as LoginRequest and
        // SessionEvents.restart, reach its handlers. The test itself is registered for
        // LoginResultEvent.
        bus.register(app);
        bus.register(this);
    }

    @After
    public void tearDown() throws Exception {
        bus.unregister(this);
        if (driver != null) {
            driver.server.stop();
        }
        AppDriver.reset();
        // Clears the sharing user and app key, campaign monitoring and Sku feature flags, all held
        // by shared singletons that would otherwise carry over.
        sharing.setCurrentUser(null);
        sharing.setAppKey(null);
        CampaignsService.stopMonitoring(app, true);
        // An empty JSON object is processed to reset flags set by applyCurrentApp, such as blue
        // dot.
        Sku.getShared().processJSONObject(new JSONObject());
    }

    @Subscribe
    public void onLoginResult(LoginResultEvent event) {
        // Records only the success flag, so results reads like [true, false].
        results.add(event.isSuccess());
    }

    private AppEntry entry(int index, String from, String to) throws Exception {
        // Takes apps[index] from the stub data, re-serializes it and swaps text before parsing.
        // The swap acts on JSONObject.toString output, which has no space after colons, hence
        // targets like "location_sharing":true. entry(i, "", "") leaves the text unchanged.
        return AppEntry.fromJson(new JSONObject(data).getJSONArray("apps").getJSONObject(index).toString().replace(from, to));
    }

    private static String token() {
        return Meridian.getShared().getEditorToken();
    }

    private Intent next() {
        // Pops the next activity start recorded by Robolectric's shadow application, or null when
        // none is pending.
        return shadowOf(app).getNextStartedActivity();
    }

    private String nextScreen() {
        // A one-element array lets the lambda keep the intent it found.
        Intent[] i = new Intent[1];
        // Polls for up to five seconds because the start may only follow a loader or server reply.
        assertTrue(AppDriver.await(() -> (i[0] = next()) != null, 5000));
        return i[0].getComponent().getClassName() + " " + i[0].getData() + " " + i[0].getFlags() + " " + i[0].getExtras();
    }

    public void onLoaded() {
        results.add("loaded");
    }

    public void onFailed() {
        results.add("failed");
    }

    private void open(String location, String uri, Link link) {
        // This test is the listener, so the load ends by appending "loaded" or "failed" to
        // results.
        SharedLocationLoader loader = SharedLocationLoader.load(EditorKey.forApp(location), this);
        // A null uri leaves the loader without data rather than parsing null.
        loader.setDataUri(uri == null ? null : Uri.parse(uri));
        loader.setPendingLink(link);
        loader.post();
    }

    private void relogin(String login, String password) {
        // Both the in-memory and the stored sharing user are cleared before each login.
        sharing.setCurrentUser(null);
        prefs.setFriendsUser(null);
        // The target count is taken before posting, so the wait ends after exactly one new result.
        int n = results.size() + 1;
        LoginRequest.create(login, password).post();
        assertTrue(AppDriver.await(() -> results.size() == n, 5000));
    }

    private static UserInfo info(String name, String image) {
        return new UserInfo.UserInfoBuilder().name(name).imageUrl(image).build();
    }

    // SDK settings, analytics, stored environment and session
    @Test
    public void startUp() throws Exception {
        // Settings are copied into a TreeMap so the keys print sorted and the comparison does not
        // depend on map order.
        assertEquals("https://api.example/api/ {autoAdvanceRoutes=true, buildingsThreshold=20, pickerStyle=PICKER_SEARCH, "
                + "showCompass=true, showTags=false, showUnpublishedMaps=false, systemLocationAccuracyThreshold=10.0, "
                + "tagsBaseUri=https://tags.example/}", Meridian.getShared().getAPIBaseUri() + " " + new TreeMap<>(Meridian.getShared().getSettings()));
        // appType and namespace are private static fields of MeridianAnalytics, so they are read
        // by reflection with a null receiver.
        Field type = MeridianAnalytics.class.getDeclaredField("appType"), ns = MeridianAnalytics.class.getDeclaredField("namespace");
        type.setAccessible(true);
        ns.setAccessible(true);
        assertEquals("Whitelabel com.valrorio.campus", type.get(null) + " " + ns.get(null));
        // Stores a staging-EU environment and an active session, clears driver state and runs
        // onCreate again. The base and tags URIs switch to staging-eu, the session's token becomes
        // the editor token, and the active flag reads false afterwards.
        prefs.setEnvironment(WhitelabelPrefsManager.Environment.STAGING_EU);
        prefs.setUserSession(new MeridianUserSession("s1", "ada", "tok-session"));
        prefs.setSessionActive(true);
        AppDriver.reset();
        app.onCreate();
        assertEquals("https://staging-eu.api.example/api/ https://staging-eu.tags.example/ tok-session false", Meridian.getShared().getAPIBaseUri()
                + " " + Meridian.getShared().getSettings().get("tagsBaseUri") + " " + token() + " " + prefs.isSessionActive());
    }

    // Environment names and their tokens
    @Test
    public void environments() throws Exception {
        // applyEnvironment is private, so it is called through reflection.
        Method apply = MeridianApplication.class.getDeclaredMethod("applyEnvironment", String.class);
        apply.setAccessible(true);
        String prod = "PRODUCTION YOUR_PRODUCTION_EDITOR_TOKEN", eu = "PRODUCTION_EU YOUR_PRODUCTION_EU_EDITOR_TOKEN",
            stEu = "STAGING_EU 0000000000000000000000000000000000000000";
        // Pairs of an input name and the expected "environment token" text. Matching ignores case
        // and accepts hyphens ("production-eu"). "EU" means PRODUCTION_EU, "" and "us" mean
        // PRODUCTION, and an unknown name such as "moon" leaves the previous environment, here
        // STAGING_EU, in place.
        String[] cases = {"staging", "STAGING YOUR_STAGING_EDITOR_TOKEN", "", prod, "EU", eu, "Production", prod, "production-eu", eu,
            "us", prod, "Staging_EU", stEu, "moon", stEu, "PRODUCTION_EU", eu, "staging-eu", stEu};
        for (int i = 0; i < cases.length; i += 2) {
            apply.invoke(app, cases[i]);
            // A restart with token reset recomputes the editor token for the new environment
            // before it is read.
            SessionEvents.restart(true, null).post();
            // The input name is the assertion message, so a failure points at its pair.
            assertEquals(cases[i], cases[i + 1], prefs.getEnvironment() + " " + token());
        }
    }

    // App restored, previous app, blank entry + restart
    @Test
    public void currentApp() throws Exception {
        // Applying an app sets the analytics location and organization ids from its entry.
        applyCurrentApp(entry(0, "", ""));
        assertEquals("loc-north org-eu", MeridianAnalytics.getLocationId() + " " + MeridianAnalytics.getOrgId());
        // With Sku flags cleared and the cached static currentApp nulled, getCurrentApp rebuilds
        // the app from stored JSON and re-applies its features, so blue dot reads true again.
        Sku.getShared().processJSONObject(new JSONObject());
        currentApp = null;
        assertEquals("North Campus true", getCurrentApp().getLocation().getName() + " " + Sku.getShared().blueDotEnabled());
        // Applying the app that is already current stores no previous app.
        applyCurrentApp(entry(0, "", ""));
        assertNull(prefs.getPreviousAppJson());
        // Applying entry 1 twice makes loc-south current. loadAppFromPrefs then returns null with
        // the current editor token, but returns the north entry once the token is set to
        // tok-session.
        applyCurrentApp(entry(1, "", ""));
        applyCurrentApp(entry(1, "", ""));
        assertEquals("loc-south null", getCurrentEditorId() + " " + loadAppFromPrefs());
        Meridian.getShared().setEditorToken("tok-session");
        assertEquals("North Campus", loadAppFromPrefs().getLocation().getName());

        // Clearing the app drops the previous app JSON and the editor key without starting an
        // activity at once. getCurrentApp still returns an entry with an organization, and a
        // StartupActivity start follows.
        applyCurrentApp(null);
        assertEquals("null null null", prefs.getPreviousAppJson() + " " + getEditorKey(false) + " " + next());
        assertNotNull(getCurrentApp().getOrganization());
        assertTrue(nextScreen().startsWith(STARTUP));
        // Unparseable stored JSON yields an empty editor id but an app whose location is not null,
        // and two StartupActivity starts are queued.
        prefs.setCurrentAppJson("{");
        assertEquals(" true", getCurrentEditorId() + " " + (getCurrentApp().getLocation() != null));
        assertTrue(nextScreen().startsWith(STARTUP) && nextScreen().startsWith(STARTUP));
    }

    // Login barrier, main screen with link or pending link, onFailed
    @Test
    public void openLocation() throws Exception {
        driver = new AppDriver(data);
        // Without auth info the loader routes to LoginBarrierActivity carrying the data URI; the
        // app key is set but the app is not yet ready.
        open("loc-north", "campus://north/map", null);
        assertEquals(LoginBarrierActivity.class.getName() + " campus://north/map " + FLAGS + " null", nextScreen());
        assertEquals("loc-north false", sharing.getAppKey().getId() + " " + isAppReady());

        // With an access token set, a pending link opens MainActivity directly with the link in
        // its extras, and campaign monitoring moves to loc-south.
        setAuthInfo(new UserSession.UserSessionBuilder().accessToken("a1").build());
        open("loc-south", null, Link.account());
        assertTrue(nextScreen().matches(MainActivity.class.getName() + " null " + FLAGS + " .*Link.*"));
        assertEquals("loc-south true", CampaignsService.getMonitoredLocation().getId() + " " + isAppReady());
        // When both a URI and a link are given, the URI goes to MainActivity and the extras stay
        // empty.
        open("loc-north", "campus://north/home", Link.account());
        assertEquals(MainActivity.class.getName() + " campus://north/home " + FLAGS + " null", nextScreen());
        // An unknown location reports onFailed after the three earlier onLoaded calls.
        open("loc-nowhere", null, null);
        assertTrue(AppDriver.await(() -> results.toString().equals("[loaded, loaded, loaded, failed]"), 5000));
    }

    // Location off opens StartupActivity
    @Test
    public void locationOff() {
        // With system location disabled, the loader sends the user to StartupActivity instead.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        open("loc-north", null, null);
        assertTrue(nextScreen().startsWith(STARTUP));
    }

    // Create, key and photo stored, reuse, update by key, else create
    @Test
    public void sharingLogin() throws Exception {
        driver = new AppDriver(data);
        applyCurrentApp(entry(0, "", ""));
        // The avatar URL points at the stub server and is built by swapping the "api/" tail of its
        // base URI.
        setUserInfo(info("Ada Lovelace", driver.server.getBaseUri().replace("api/", "avatars/u-ada.jpg")));
        LoginRequest.create("ada@example.edu", "pw1").post();
        // Waits for the stored user to carry a photo URL, not just to exist.
        assertTrue(AppDriver.await(() -> prefs.getFriendsUser() != null && prefs.getFriendsUser().getPhotoURL() != null, 10000));
        User created = prefs.getFriendsUser();
        // The created user's key is stored under the login name, and the shared user has the same
        // photo URL.
        assertEquals(created.getKey() + created.getPhotoURL(),
                prefs.getLocationUserKeys().get("ada@example.edu") + sharing.getCurrentUser().getPhotoURL());

        setUserInfo(info("Ada Lovelace", null));
        // A later login with a different password and a relogin with the first one keep the same
        // key, while "wrong" yields a new one.
        LoginRequest.create("ada@example.edu", "other").post();
        relogin("ada@example.edu", "pw1");
        assertEquals(created.getKey(), prefs.getFriendsUser().getKey());
        relogin("ada@example.edu", "wrong");
        String key = prefs.getFriendsUser().getKey();
        assertNotEquals(created.getKey(), key);
        // Another login with an empty password fails and adds false, and the key map keeps only
        // the first login with its latest key.
        relogin("grace@example.edu", "");
        assertEquals("[true, true, true, true, false] {ada@example.edu=" + key + "}", results + " " + prefs.getLocationUserKeys());
    }

    // User info fetched; an empty request replays the stored user
    @Test
    public void sharingLoginFetched() throws Exception {
        // Dropping the picture field makes the user record come back without a photo.
        data = data.replace("\"picture\": \"{base}/avatars/u-ada.jpg\", ", "");
        driver = new AppDriver(data);
        // Entry 2 holds "{base}" placeholders, which are pointed at the stub server root.
        applyCurrentApp(entry(2, "{base}", driver.server.getBaseUri().replace("/api/", "")));
        UserSession.login(app, "ada@example.edu", "analytical-engine", MeridianApplication::setAuthInfo);
        assertTrue(AppDriver.await(() -> getAuthInfo() != null, 5000));
        // The locally set user info carries a different name than the full name checked below for
        // the stored sharing user.
        setUserInfo(info("Someone Else", null));
        LoginRequest.create("ada@example.edu", "pw1").post();
        assertTrue(AppDriver.await(() -> results.size() == 1, 5000));
        assertEquals("Ada Lovelace", prefs.getFriendsUser().getFullName());
        // Posting the empty request from getInstance replays the stored user and yields a second
        // success.
        LoginRequest.getInstance().post();
        assertTrue(AppDriver.await(() -> results.toString().equals("[true, true]"), 5000));
    }

    // Log out
    @Test
    public void logOut() throws Exception {
        setAuthInfo(new UserSession.UserSessionBuilder().accessToken("a1").build());
        setUserInfo(info("Ada Lovelace", null));
        prefs.setFriendsUser(User.fromJSON(new JSONObject("{key:k1}")));
        applyCurrentApp(entry(0, "", ""));
        sharing.startPostingLocationUpdates(app);
        // After logout and a driver reset, auth, user info, both sharing users and the uploading
        // service are cleared. The whitelabel preferences still hold k1 under last_user_key.
        SessionEvents.getInstance().notifyLoggedOut();
        AppDriver.reset();
        assertEquals("null null null null false k1", getAuthInfo() + " " + getUserInfo() + " " + prefs.getFriendsUser() + " "
                + sharing.getCurrentUser() + " " + sharing.isUploadingServiceRunning() + " "
                + app.getSharedPreferences("whitelabel", 0).getString("last_user_key", null));
    }

    // Restart with the link and with a token reset
    @Test
    public void restart() {
        // A restart without token reset starts StartupActivity with the link as data and leaves
        // the refused token untouched.
        Meridian.getShared().setEditorToken("refused");
        SessionEvents.restart(false, "campus://north/map").post();
        assertEquals(STARTUP + " campus://north/map " + FLAGS + " null refused", nextScreen() + " " + token());
        prefs.setUserSession(new MeridianUserSession("s1", "ada", "tok-session"));
        // Resetting with a stored session takes the session's token.
        SessionEvents.restart(true, null).post();
        assertEquals("null tok-session", next().getData() + " " + token());
        // A session with an empty token falls back to the production editor token.
        setUserSession(new MeridianUserSession("s1", "ada", ""));
        SessionEvents.restart(true, "").post();
        assertEquals("null YOUR_PRODUCTION_EDITOR_TOKEN", next().getData() + " " + token());
    }

    // Sharing modes and init; stored user
    @Test
    public void sharingModes() throws Exception {
        // With location sharing turned off in the entry, a background request followed by init
        // leaves FOREGROUND mode, no app key and no current user.
        applyCurrentApp(entry(1, "\"location_sharing\":true", "\"location_sharing\":false"));
        setBackgroundMode();
        initLocationSharing();
        assertEquals("FOREGROUND null null", sharing.getMode() + " " + sharing.getAppKey() + " " + getCurrentUser());
        // With sharing enabled, background mode takes effect, and init after switching to
        // foreground sets the app key to loc-north.
        applyCurrentApp(entry(0, "", ""));
        setBackgroundMode();
        String mode = sharing.getMode() + " ";
        setForegroundMode();
        initLocationSharing();
        assertEquals("BACKGROUND FOREGROUND loc-north", mode + sharing.getMode() + " " + sharing.getAppKey().getId());
        // getCurrentUser reads the stored sharing user.
        prefs.setFriendsUser(User.fromJSON(new JSONObject("{key:k1}")));
        assertEquals("k1", getCurrentUser().getKey());
    }
}
