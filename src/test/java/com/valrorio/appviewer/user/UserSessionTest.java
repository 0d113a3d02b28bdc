/*
 * Tests UserSession and UserInfo against AppDriver's stub server built from
 * stubs/example-data.json. The test class is itself the SessionListener and an EventBus
 * subscriber, and it appends each callback to calls so sessionRules can check their order as one
 * string. login rewrites the login URL and base in the raw JSON, applies the first app as current,
 * and waits through first for the asynchronous login callback.
 */
package com.valrorio.appviewer.user;

import static org.junit.Assert.*;

import android.net.Uri;
import android.provider.Settings;

import com.valrorio.appviewer.*;
import com.valrorio.appviewer.app.AppEntry;
import com.valrorio.appviewer.events.LoggedOutEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.requests.UserInfoRequest;

import java.io.*;
import java.nio.file.*;
import java.util.*;

import net.openid.appauth.*;

import org.greenrobot.eventbus.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserSessionTest implements UserSession.SessionListener {
    private AppDriver driver;
    /**
     * data keeps the raw stub JSON for login to rewrite; calls records "out", "success" and
     * "failure" in the order they arrive.
     */
    private String data, calls = "";

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(data = new String(Files.readAllBytes(Paths.get("stubs/example-data.json"))));
        // Registration lets onLoggedOut receive LoggedOutEvent; tearDown unregisters before
        // stopping the driver.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        driver.stop();
    }

    @Subscribe
    public void onLoggedOut(LoggedOutEvent event) {
        calls += "out ";
    }

    public void onSuccess() {
        calls += "success ";
    }

    public void onFailure() {
        calls += "failure ";
    }

    /**
     * Waits up to 5000 for a callback to add an element and returns it; a failed login adds null,
     * so first returns null, which tests assert.
     */
    private static <T> T first(List<T> got) {
        assertTrue(AppDriver.await(() -> !got.isEmpty(), 5000));
        return got.get(0);
    }

    private UserSession login(String url, String password) throws Exception {
        // The login placeholder is replaced first, while it still contains "{base}"; every other
        // "{base}" then becomes the server root without "/api/".
        String app = data.replace("{base}/api/login", url).replace("{base}", driver.server.getBaseUri().replace("/api/", ""));
        MeridianApplication.applyCurrentApp(AppEntry.fromJson(new JSONObject(app).getJSONArray("apps").get(0).toString()));
        List<UserSession> got = new ArrayList<>();
        UserSession.login(driver.app, "ada@example.edu", password, got::add);
        return first(got);
    }

    // Login at the app's login URL, then the profile from its user-info URL
    @Test
    public void loginThenProfileThroughServer() throws Exception {
        MeridianApplication.setAuthInfo(login("{base}/api/login", "analytical-engine"));
        List<UserInfo> got = new ArrayList<>();
        UserInfoRequest.Builder b = new UserInfoRequest.Builder();
        b.setUserInfoUrl(MeridianApplication.getCurrentApp().getOrganization().getUserInfoUrl());
        b.setListener(got::add);
        b.build().sendRequest();
        UserInfo u = first(got);
        Link page = u.getLinks().get(0), web = u.getLinks().get(1);
        // Checks name, email, avatar path, the first link's kind and id, and the second link's URL
        // and mode in one string.
        assertEquals("Ada Lovelace ada@example.edu true PAGE p-news https://north.example.edu/library HOSTED", u.getName() + " "
                + u.getEmail() + " " + u.getImageUrl().endsWith("/avatars/u-ada.jpg") + " " + page.getKind() + " " + page.getId()
                + " " + web.getUrl() + " " + web.getMode());
    }

    // Parse fallbacks, placemark links, a non-object link; the builder
    @Test
    public void parseFallbacksAndBuilder() throws Exception {
        // A name of "n/a" falls back to given plus family name, an email of "N/A" falls back to
        // sub, an empty image stays empty, and a "placemark/42" link becomes a PLACEMARK link with
        // id 42.
        UserInfo u = UserInfo.parse(new JSONObject("{'name':'n/a','given_name':'Ada','family_name':'Lee','email':'N/A',"
                + "'sub':'u1','image':'','picture':'p','links':[{'title':'Desk','link':'placemark/42'}]}"));
        Link l = u.getLinks().get(0);
        assertEquals("Ada Lee u1  PLACEMARK 42 Desk", u.getName() + " " + u.getEmail() + " " + u.getImageUrl() + " "
                + l.getKind() + " " + l.getId() + " " + l.getTitle());
        // With no name, email or image, the name is null, the email empty, the image taken from
        // picture, and there are no links.
        u = UserInfo.parse(new JSONObject("{'given_name':'Ada','picture':'p'}"));
        assertEquals("null  p 0", u.getName() + " " + u.getEmail() + " " + u.getImageUrl() + " " + u.getLinks().size());
        // A link entry that is a string rather than an object makes parse throw.
        assertThrows(JSONException.class, () -> UserInfo.parse(new JSONObject("{'links':['pages/1']}")));
        u = new UserInfo.UserInfoBuilder().name("N").email("e").build();
        assertEquals("N e", u.getName() + " " + u.getEmail());
    }

    // fromJson, fromAuthState, failed logins, logout, toString, getDeviceUuid
    @Test
    public void sessionRules() throws Exception {
        // Without an access token fromJson gives no session.
        assertNull(UserSession.fromJson(new JSONObject("{'refresh_token':'r'}")));
        long now = System.currentTimeMillis();
        UserSession s = UserSession.fromJson(new JSONObject("{'access_token':'a'}"));
        // Without an expiry the session defaults to 7200 s, so expiresAt is about now plus 7200000
        // ms, within 1 s.
        assertEquals(7200, s.getExpiresIn());
        assertEquals(now + 7200000, s.getExpiresAt(), 1000);
        TokenRequest req = new TokenRequest.Builder(new AuthorizationServiceConfiguration(Uri.EMPTY, Uri.EMPTY), "c")
                .setRefreshToken("r0").build();
        // fromAuthState copies the tokens and expiration time; a time 600000 ms ahead gives
        // expiresIn of about 600.
        s = UserSession.fromAuthState(new TokenResponse.Builder(req).setAccessToken("a").setRefreshToken("r")
                .setAccessTokenExpirationTime(now + 600000).build());
        assertEquals("a r " + (now + 600000), s.getAccessToken() + " " + s.getRefreshToken() + " " + s.getExpiresAt());
        assertEquals(600, s.getExpiresIn(), 1);
        // A token response with no expiration time gives expiresAt 0.
        assertEquals(0, UserSession.fromAuthState(new TokenResponse.Builder(req).build()).getExpiresAt());
        ByteArrayOutputStream requests = new ByteArrayOutputStream();
        driver.server.logTo(new PrintStream(requests));
        // A wrong password returns 401 and null; a URL that is not valid gives null with no
        // request, so the log holds one line.
        assertNull(login("{base}/api/login", "wrong"));
        assertNull(login("not a url", "analytical-engine"));
        assertEquals("POST /api/login -> 401", requests.toString().trim());
        // Logout with no session only posts the event ("out"); with a session it also calls
        // onSuccess, giving "out out success ".
        UserSession.logout(driver.app, this);
        MeridianApplication.setUserSession(new MeridianUserSession("t1", "ada", "tok"));
        assertEquals("MeridianUserSession{sessionId='t1', isAdmin=false}", MeridianApplication.getUserSession().toString());
        UserSession.logout(driver.app, this);
        assertEquals("out out success ", calls);
        Settings.Secure.putString(driver.app.getContentResolver(), "android_id", "abc");
        // The device UUID is the name-based UUID of the android_id bytes.
        assertEquals(UUID.nameUUIDFromBytes("abc".getBytes()), UserSession.getDeviceUuid(driver.app));
        Settings.Secure.putString(driver.app.getContentResolver(), "android_id", "9774d56d682e549c");
        // For this particular android_id the UUID is not taken from it, and two calls give
        // different values.
        assertNotEquals(UserSession.getDeviceUuid(driver.app), UserSession.getDeviceUuid(driver.app));
    }
}
