/*
 * Drives MainActivity end to end against the stub server and data. open() builds an AppDriver,
 * registers its application and this test on the default EventBus, stores auth and terms
 * acceptance, loads loc-north and runs the activity the application starts, keeping its controller
 * and instance. close() tears this down and also runs after each test. Helpers post events, switch
 * tabs, press back and restart, then read the fragment in the container as a shortened key string
 * that tests compare with expected keys. Each BaseEvent seen on the bus is recorded so tests can
 * check what the activity posts.
 */
package com.valrorio.appviewer.activities;

import static com.valrorio.appviewer.MeridianApplication.*;
import static com.valrorio.appviewer.events.ChangeToolbarEvent.ToolbarStyle.*;
import static com.valrorio.appviewer.models.Link.Kind.*;
import static com.valrorio.appviewer.models.Link.Mode.*;
import static com.valrorio.appviewer.models.Page.Type.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.valrorio.appviewer.AppDriver;
import com.valrorio.appviewer.app.AppEntry;
import com.valrorio.appviewer.events.*;
import com.valrorio.appviewer.models.*;
import com.valrorio.appviewer.user.*;
import com.valrorio.appviewer.utils.WhitelabelPrefsManager;
import com.valrorio.campus.R;
import com.valrorio.meridian.editor.*;
import com.valrorio.meridian.locationsharing.*;

import java.lang.reflect.Field;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import net.openid.appauth.*;

import org.greenrobot.eventbus.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * SKU and GRANT form a search-and-replace pair: data(SKU, GRANT) inserts "app_maker": true
     * into the stub sku object, which open() uses for an enabled app. PKG is stripped from class
     * names, PENDING is the intent extra for a pending link, and the rest are expected fragment
     * keys after key() shortening.
     */
    static final String SKU = "\"sku\": {", GRANT = SKU + "\"app_maker\": true, ", PKG = "com.valrorio.appviewer.activities.", PENDING = PKG + "MainActivity.PENDING_LINK",
            FRIENDS = "Account|REDIRECT=Link{kind=FRIENDS, id='null', title='null', url='null'}", M = "Map|EDITOR_KEY=m",
            W = "https://north.example.edu/", AT = "Map|DESTINATION=null|EDITOR_KEY=m1", DESK_AT = AT + "/pm1|PLACEMARK_ID=pm1",
            DIR = "Map|DESTINATION=DirectionsDestination{placemark=m1/pm1}|EDITOR_KEY=loc-north",
            SHEET = "PlacemarkSheet|PLACEMARK=Placemark{key=m1/pm1, name='Desk'}|TITLE=Desk";
    /**
     * Maps of loc-north; key() shortens them to m1 and m2, so M + 1 names M1.
     */
    static final EditorKey M1 = EditorKey.forMap("north-m1", "loc-north"), M2 = EditorKey.forMap("north-m2", "loc-north");
    static final Placemark DESK = new Placemark(EditorKey.forPlacemark("pm1", "north-m1", "loc-north"), "Desk");
    AppDriver d;
    ActivityController<?> c;
    MainActivity a;
    /**
     * Terms acceptance time stored by open(); termsLogoutPermissions sets it to 0 so the terms
     * screen appears.
     */
    long accepted = System.currentTimeMillis();
    /**
     * Data URI for the initial load; it stays null unless a test sets it before open().
     */
    Uri uri;
    /**
     * A synchronized list, because events are delivered on whichever thread posts them.
     */
    final List<Object> seen = new Vector<>();

    @Subscribe
    public void on(BaseEvent e) {
        seen.add(e);
    }

    static String data(String... swaps) throws Exception {
        String s = Files.readString(Path.of("stubs/example-data.json"));
        // Replacements come in pairs of target and text and are applied in order to the raw file,
        // where colons are followed by a space.
        for (int i = 0; i < swaps.length; i += 2) {
            s = s.replace(swaps[i], swaps[i + 1]);
        }
        return s;
    }

    void open(String data) throws Exception {
        // Closes any previous driver first, so a test can call open again with other data.
        close();
        d = new AppDriver(data);
        // EventBus throws if a subscriber is registered twice, so the application is registered
        // only when it is missing.
        if (!bus().isRegistered(d.app)) {
            bus().register(d.app);
        }
        bus().register(this);
        // Auth info and accepted terms let the load go straight to MainActivity instead of the
        // login barrier or terms screen.
        setAuthInfo(new UserSession.UserSessionBuilder().accessToken("t").build());
        prefs().setTermsAcceptedAt(AppEntry.fromJson("{\"organization\":{\"id\":\"org-eu\"}}").getOrganization(), accepted);
        // The listener is null; completion is observed through the started activity instead.
        var l = SharedLocationLoader.load(EditorKey.forApp("loc-north"), null);
        l.setDataUri(uri);
        l.post();
        await(() -> shadowOf(d.app).peekNextStartedActivity() != null);
        // The driver runs the started intent, and its first controller is taken as the
        // MainActivity.
        d.run(next(), 300);
        c = d.controllers.get(0);
        a = (MainActivity) c.get();
    }

    void open() throws Exception {
        open(data(SKU, GRANT));
    }

    @After
    public void close() throws Exception {
        if (d != null) {
            // Destroys the driver's activities and stops it before the bus and sharing singletons
            // are cleared.
            d.destroyAll();
            d.stop();
            d = null;
        }
        bus().unregister(this);
        LocationSharing.shared().stopPostingLocationUpdates(null);
        LocationSharing.shared().setCurrentUser(null);
    }

    static <T> T set(T o, Object... kv) throws Exception {
        for (int i = 0; i < kv.length; i += 2) {
            // getDeclaredField looks only at the object's own class, so inherited fields cannot be
            // set; arguments come in name and value pairs.
            Field f = o.getClass().getDeclaredField((String) kv[i]);
            f.setAccessible(true);
            f.set(o, kv[i + 1]);
        }
        return o;
    }

    /**
     * Starts from a home link, overwrites its kind, then sets any further fields.
     */
    static Link link(Link.Kind kind, Object... kv) throws Exception { return set(set(Link.home(), "kind", kind), kv); }

    static BottomSheetEvent sheet(Object... kv) throws Exception { return set(BottomSheetEvent.collapse(), kv); }

    static EventBus bus() { return EventBus.getDefault(); }

    /**
     * Advances the main looper's clock and runs the tasks due within that time.
     */
    static void idle(long ms) { ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ms)); }

    static void post(Object e) {
        // Links are wrapped in OpenLinkEvent; idle(0) then runs main-thread work that is already
        // due.
        bus().post(e instanceof Link ? OpenLinkEvent.of((Link) e) : e);
        idle(0);
    }

    static boolean await(BooleanSupplier condition) { return AppDriver.await(condition, 5000); }

    static WhitelabelPrefsManager prefs() { return WhitelabelPrefsManager.getInstance(); }

    static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches by case-insensitive containment, so the last match in
        // traversal order is clicked.
        found.get(found.size() - 1).performClick();
        idle(0);
    }

    Intent next() { return shadowOf(d.app).getNextStartedActivity(); }

    String started() { return next().getComponent().getClassName().replace(PKG, ""); }

    androidx.fragment.app.FragmentManager fm() { return a.getSupportFragmentManager(); }

    Fragment shown() { return fm().findFragmentById(R.id.container); }

    static String key(Fragment f) {
        // Removes the package prefix, each "Fragment" and "loc-north/north-", so a map fragment's
        // key ends in EDITOR_KEY=m1.
        return ((BaseFragment) f).getKey().replace(PKG, "").replace("Fragment", "").replace("loc-north/north-", "");
    }

    String key() { return key(shown()); }

    /**
     * Waits for the key; on timeout it compares with the current key, so the failure message shows
     * what is displayed instead.
     */
    void awaitKey(String k) { assertEquals(k, await(() -> k.equals(key())) ? k : key()); }

    /**
     * Bottom sheet fragments are added under the SHEET_TAG tag.
     */
    String sheetKey() { return key(fm().findFragmentByTag("SHEET_TAG")); }

    String go(Object e) {
        post(e);
        return key();
    }

    String tab(int id) {
        a.bottomNavigation.setSelectedItemId(id);
        idle(0);
        return key();
    }

    int selected() { return a.bottomNavigation.getSelectedItemId(); }

    String title() { return a.toolbar.getTitle().toString(); }

    void back() {
        a.onBackPressed();
        // Back presses can animate, so a second of looper time runs after each one.
        idle(1000);
    }

    void restart() {
        // Cycles the lifecycle back to resumed so the activity re-reads an intent set with
        // setIntent.
        c.pause().stop().restart().resume();
        idle(0);
    }

    static String texts(View v) {
        // Depth-first: each TextView's text followed by a space, in child order.
        String s = v instanceof TextView ? ((TextView) v).getText() + " " : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += texts(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    // Set-up by feature
    @Test
    public void setUpScreen() throws Exception {
        open();
        // Each tab label appears twice in the view tree.
        assertEquals("Home Home Friends Friends Account Account Maps Maps ", texts(a.bottomNavigation));
        assertEquals(R.id.home_item, selected());
        assertEquals("Home", key());
        var nav = a.navigationFragment.getView();
        // The drawer shows Sign in while signed out. After user info is set and a LoginRequest is
        // posted, it shows the name, the email and an Account entry.
        assertEquals("Home Sign in ", texts(nav));
        setUserInfo(new UserInfo.UserInfoBuilder().name("Ada").email("ada@example.edu").build());
        post(LoginRequest.getInstance());
        assertEquals("Ada ada@example.edu Home Account ", texts(nav));
        setAuthInfo(null);
        // Opening the drawer refreshes it, so clearing auth brings Sign in back.
        a.drawerToggle.onDrawerOpened(nav);
        assertEquals("Home Sign in ", texts(nav));
        var b = BottomSheetBehavior.from(a.bottomSheetView);
        // Peek height is (18 + 6 + 2 * 16) dp = 56 dp, converted with the screen density and
        // rounded up, e.g. 56 px at density 1.
        assertEquals((int) Math.ceil((18 + 6 + 2 * 16) * a.getResources().getDisplayMetrics().density), b.getPeekHeight());
        // 6 is BottomSheetBehavior's half-expanded state.
        assertEquals(6, b.getState());
        // With account and maps off, the account tab becomes Profile and Maps disappears.
        open(data(SKU, GRANT, "\"account\": true", "\"account\": false", "\"maps\": true", "\"maps\": false"));
        assertEquals("Home Home Friends Friends Profile Profile ", texts(a.bottomNavigation));
        assertEquals("Profile", tab(R.id.account_item));
        // With account and location off, only Home and Maps remain, so the Friends tab follows the
        // location flag.
        open(data(SKU, GRANT, "\"account\": true", "\"account\": false", "\"location\": true", "\"location\": false"));
        assertEquals("Home Home Maps Maps ", texts(a.bottomNavigation));
    }

    // Disabled app, restarts
    @Test
    public void disabledOrRestarts() throws Exception {
        // Unmodified data lacks the app_maker grant, so the app is disabled: a dialog is logged
        // and the bottom navigation is never set up.
        open(data());
        assertTrue(d.log.contains("dialog: App disabled: Example University has not enabled this app."));
        assertNull(a.bottomNavigation);
        // Confirming the dialog moves on to another start screen.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        assertEquals("StartupShowLocationsActivity", started());
        // An app with the grant but no organization, and later a reset application, both make a
        // freshly built MainActivity go back to StartupActivity.
        applyCurrentApp(AppEntry.fromJson("{\"location\":{\"id\":\"loc-north\"},\"sku\":{\"app_maker\":true}}"));
        d.controllers.add(Robolectric.buildActivity(MainActivity.class).setup());
        assertEquals("StartupActivity", started());
        AppDriver.reset();
        bus().register(d.app);
        d.controllers.add(Robolectric.buildActivity(MainActivity.class).setup());
        assertEquals("StartupActivity", started());
    }

    // Tabs
    @Test
    public void tabs() throws Exception {
        open();
        assertEquals("Friends", tab(R.id.friends_item));
        // Reselecting the current tab adds no back-stack entry.
        int entries = fm().getBackStackEntryCount();
        assertEquals("Friends", tab(R.id.friends_item));
        assertEquals(entries, fm().getBackStackEntryCount());
        assertEquals("Account", tab(R.id.account_item));
        // The Maps tab opens map m1 first; after a map change it reopens on the last map, m2.
        assertEquals(M + 1, tab(R.id.maps_item));
        post(ChangeMapEvent.forMap(M2));
        tab(R.id.home_item);
        assertEquals(M + 2, tab(R.id.maps_item));
        // Tab presses are logged by analytics under this tag.
        assertTrue(ShadowLog.getLogsForTag("Meridian.MeridianAnalytics").toString().contains("{name=tabbar_pressed, value=Friends}"));
        tab(R.id.home_item);
        // Without a current map and with an app lacking sku features, the Maps tab falls back to
        // Home and the selection stays on Home.
        post(ChangeMapEvent.forMap(null));
        applyCurrentApp(AppEntry.fromJson("{\"location\":{\"id\":\"loc-north\"}}"));
        assertEquals("Home", tab(R.id.maps_item));
        assertEquals(R.id.home_item, selected());
    }

    // Links
    @Test
    public void links() throws Exception {
        open();
        // Each row pairs a link with the key of the fragment it opens. Link kinds without a
        // factory are built by link() with reflected fields, and placemark type names are
        // lowercased, so Cafe becomes cafe.
        Object[][] cases = {
            {Link.search(), "Search"}, {link(FEATUREDPAGE), "Home"}, {Link.account(), "Account"}, {link(PROFILE), "Profile"},
            {Link.friends("i1"), FRIENDS}, {set(Link.map("L2"), "mapKey", M2), M + 2}, {Link.page("p", DEFAULT, "P"), "Page|PAGE_ID=p"},
            {Link.page("p", LIST, "P"), "ListPage|PAGE_ID=p"}, {Link.page("p", TABS, "P"), "TabsPage|PAGE_ID=p"},
            {Link.page("p", EVENT_LIST, "P"), "EventList|PAGE_ID=p"}, {Link.page("p", SLIDESHOW, "P"), "Slideshow|PAGE_ID=p"},
            {link(PLACEMARK, "placemark", DESK), DESK_AT}, {Link.event("e1", "Fair"), "Event|EVENT_ID=e1|TITLE=Fair"},
            {link(DIRECTIONS_TO_TYPE, "placemarkType", "Cafe"), "Map|DESTINATION=DirectionsDestination{type=cafe}|EDITOR_KEY=loc-north"},
            {link(NEAREST_AMENITY_TYPE, "mapKey", M1, "placemarkType", "wc", "title", "WC", "category", "grouped.restroom"),
                M + "1|PLACEMARK_TYPE=wc|TITLE=WC|USE_LIST=true"},
            {link(SHOW_PLACEMARK_TYPE_ON_MAP, "mapKey", M1, "placemarkTypes", new ArrayList<>(List.of("a"))), M + "1|PLACEMARK_TYPES=[a]|USE_LIST=false"},
            {link(ASSETBEACON, "mapKey", M1, "placemarkId", "pm3"), AT + "|PLACEMARK_ID=pm3"},
            {link(BEACONTAG, "name", "Tag", "id", "b1"), "BeaconTag|ID=b1|NAME=Tag"}, {link(BEACONTAG_LIST), "BeaconTagList"},
            {link(SHOW_ON_MAP, "placemark", DESK, "name", "Desk"), DESK_AT},
        };
        // Links are applied in sequence on one activity, so each row runs on top of the earlier
        // back stack.
        for (Object[] k : cases) {
            assertEquals(k[1], go(k[0]));
        }
        // The last row, SHOW_ON_MAP, also opened the placemark sheet and set the title to the
        // placemark name.
        assertEquals(SHEET, sheetKey());
        assertEquals("Desk", title());
        // Directions to a placemark open the location map with a destination and reset the title
        // to Maps.
        assertEquals(DIR, go(link(DIRECTIONS, "id", "pm1", "mapKey", M1)));
        assertEquals("Maps", title());
        // The recreated activity restores the same fragment, and the controller hands back a new
        // instance.
        c.recreate();
        a = (MainActivity) c.get();
        idle(0);
        assertEquals(DIR, key());
        // A link carrying a source view runs a reveal: the background shows, then hides again once
        // Home is in place.
        post(set(OpenLinkEvent.of(Link.home()), "view", a.toolbar));
        assertEquals(View.VISIBLE, a.revealBackground.getVisibility());
        assertTrue(await(() -> "Home".equals(key()) && a.revealBackground.getVisibility() == View.INVISIBLE));
    }

    // Pages, web pages, other apps
    @Test
    public void pagesAndOtherApps() throws Exception {
        open();
        // A page without a type opens as a list page, and a WEBPAGE page opens its URL built on W.
        post(Link.page("p-news", null, "News"));
        awaitKey("ListPage|PAGE_ID=p-news");
        post(Link.page("p-web", WEBPAGE, "Visit"));
        awaitKey("Webpage|URL=" + W + "visit");
        // Hosted documents, browser links and mailto links all leave the app through an
        // ACTION_VIEW intent on the link URL.
        for (Link l : new Link[]{Link.webpage("D", W + "d.pdf", HOSTED), Link.webpage("B", W, BROWSER), Link.webpage("M", "mailto:a@b", HOSTED)}) {
            post(l);
            var i = next();
            assertEquals(Intent.ACTION_VIEW + l.getUrl(), i.getAction() + i.getDataString());
        }
        // A link to another app switches the current app to loc-south and starts MainActivity
        // carrying the very same Link as its pending extra. The new activity then shows Account.
        Link south = link(ACCOUNT, "appKey", EditorKey.forApp("loc-south"));
        post(south);
        assertTrue(await(() -> shadowOf(d.app).peekNextStartedActivity() != null));
        var main = next();
        assertEquals("loc-south", getCurrentEditorId());
        assertSame(south, main.getSerializableExtra(PENDING));
        a = (MainActivity) d.run(main, 200);
        assertEquals("Account", key());
    }

    // Deep links
    @Test
    public void deepLinks() throws Exception {
        uri = Uri.parse(W + "events/e7");
        open();
        // The initial deep link opens the event, and the intent's data is cleared afterwards.
        assertEquals("Event|EVENT_ID=e7|TITLE=null", key());
        assertNull(a.getIntent().getData());
        post(BottomSheetEvent.forPlacemark("Desk", DESK));
        // Each URI is set as the intent and handled on restart. The campus scheme works with any
        // host, the location id can stand as the host, and a URI on an unknown host such as x.org
        // leaves the previous screen (M + 1) in place.
        String[][] cases = {
            {"campus://x/account", "Account"}, {W + "amenities", "Search"}, {"https://loc-north/featured", "Home"}, {W + "facilities", "Search"},
            {W + "home", "Home"}, {W + "map", M + 1}, {"https://x.org/account", M + 1}, {W + "x/pages/p-home", "Page|PAGE_ID=p-home"},
            {W + "page/p-news", "ListPage|PAGE_ID=p-news"}, {W + "placemarks/pm1", DESK_AT}, {"campus://meridian/sharing?invite=abc", FRIENDS},
        };
        for (String[] k : cases) {
            a.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(k[0])));
            restart();
            awaitKey(k[1]);
        }
        // The sharing invite id reaches the redirect link kept in the fragment's arguments.
        assertEquals("abc", ((Link) shown().getArguments().getSerializable("REDIRECT")).getInviteId());
        // A pending-link extra is also handled on restart.
        a.setIntent(new Intent().putExtra(PENDING, Link.search()));
        restart();
        assertEquals("Search", key());
    }

    // Search
    @Test
    public void search() throws Exception {
        open();
        a.searchView.findViewById(R.id.search_button).performClick();
        idle(0);
        assertEquals("Search", key());
        seen.clear();
        // Typing is debounced: "ca", replaced within 500 ms, is dropped, and one SearchEvent for
        // "cafe" fires between 699 and 701 ms after the last change.
        a.searchTextView.setText("ca");
        idle(500);
        a.searchTextView.setText("cafe");
        idle(699);
        assertTrue(seen.isEmpty());
        idle(2);
        assertEquals(1, seen.size());
        assertEquals("cafe", ((SearchEvent) seen.get(0)).getQuery());
        // A system search intent posts a submitted search and puts the trimmed query in the text
        // field.
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", " tea "));
        assertTrue(((SearchEvent) seen.get(1)).isSubmitted());
        assertEquals("tea", a.searchTextView.getText().toString());
    }

    // Screen events
    @Test
    public void screenEvents() throws Exception {
        open();
        var bar = a.getSupportActionBar();
        post(set(new ChangeTitleEvent(), "title", "Hello"));
        assertEquals("Hello", a.getTitle().toString());
        post(set(new ChangeToolbarAlphaEvent(), "alpha", 0.5f));
        // Alpha 0.5 maps to 128 of 255 on the toolbar background.
        assertEquals(128, a.toolbar.getBackground().getAlpha());
        post(ChangeToolbarEvent.withStyle(NO_TOOLBAR));
        assertFalse(bar.isShowing());
        post(ChangeToolbarEvent.withStyle(SOLID));
        assertTrue(bar.isShowing());
        post(ChangeToolbarEvent.withStyle(TRANSLUCENT_NO_TITLE));
        assertEquals(0, a.toolbar.getBackground().getAlpha());
        // After switching to staging, the status bar takes the red color once the toolbar style is
        // reapplied.
        prefs().setEnvironment(WhitelabelPrefsManager.Environment.STAGING);
        post(ChangeToolbarEvent.withStyle(TRANSLUCENT_WITH_TITLE));
        assertEquals("Hello", title());
        assertEquals(a.getColor(R.color.md_red_500), a.getWindow().getStatusBarColor());
        // A dropdown title joins the group and map names with " - ", and an empty dropdown event
        // restores the Maps title.
        post(set(new ToolbarDropdownEvent(), "dropdown", true, "mapName", "Level 2", "groupName", "North"));
        assertEquals("North - Level 2", title());
        assertEquals(View.VISIBLE, a.toolbarClickView.getVisibility());
        post(new ToolbarDropdownEvent());
        assertEquals("Maps", title());
        post(set(new ProgressBarEvent(), "visible", true));
        assertEquals(View.VISIBLE, a.loadingProgressBar.getVisibility());
        seen.clear();
        // Only one BaseEvent is recorded while the search view expands.
        post(set(new ChangeMenuEvent(), "searchExpanded", true, "searchOnly", true));
        assertFalse(a.searchView.isIconified());
        assertEquals(1, seen.size());
        post(new CollapseSearchViewEvent());
        assertTrue(a.searchView.isIconified());
        // Going to Friends, then Account, then Profile, an empty-back-stack event returns to the
        // Friends screen.
        tab(R.id.friends_item);
        tab(R.id.account_item);
        go(link(PROFILE));
        assertEquals("Friends", go(new EmptyBackstackEvent()));
        tab(R.id.maps_item);
        // Search from the Maps tab is scoped to the current map.
        post(ChangeMapEvent.forMap(M2));
        assertEquals("Search|MAP_KEY=m2", go(Link.search()));
    }

    // Bottom sheet
    @Test
    public void bottomSheet() throws Exception {
        open();
        var b = BottomSheetBehavior.from(a.bottomSheetView);
        // Rows are {posted, expected} sheet states: 4 posts a placemark sheet, and the others post
        // a collapse event with that state and fullHeight set for 3. A placemark sheet posted
        // while expanded keeps the sheet expanded (4 gives 3). The view is MATCH_PARENT (-1) only
        // at full height and WRAP_CONTENT (-2) otherwise.
        for (int[] s : new int[][]{{4, 4}, {3, 3}, {4, 3}, {6, 6}}) {
            post(s[0] == 4 ? BottomSheetEvent.forPlacemark("Desk", DESK) : sheet("sheetState", s[0], "fullHeight", s[0] == 3));
            idle(1000);
            assertEquals(s[1], b.getState());
            assertEquals(s[0] == 3 ? -1 : -2, a.bottomSheetView.getLayoutParams().height);
        }
        assertEquals(SHEET, sheetKey());
        var detail = new BottomSheetEvent.Detail("d1");
        var entries = new ArrayList<>(List.of("a"));
        // The fragment follows a priority: a search query wins over detail, detail over entries,
        // and entries over plain text. An event with no content keeps the text sheet.
        Object[][] cases = {
            {sheet("title", "T", "searchQuery", "cafe", "detail", detail, "entries", entries, "text", "x"), "SearchSheet|APP_KEY=loc-north|QUERY=cafe|TITLE=T"},
            {sheet("title", "T", "detail", detail, "entries", entries, "text", "x"), "PlacemarkDetailSheet|DETAIL_KEY=d1|TITLE=T"},
            {sheet("title", "T", "entries", entries, "entryType", "room", "text", "x"), "ListSheet|ENTRIES=[a]|ENTRY_TYPE=room|TEXT=x|TITLE=T"},
            {sheet("text", "x"), "TextSheet|TEXT=x|TITLE=null"}, {sheet(), "TextSheet|TEXT=x|TITLE=null"},
        };
        for (Object[] k : cases) {
            post(k[0]);
            assertEquals(k[1], sheetKey());
        }
    }

    // Back
    @Test
    public void backPresses() throws Exception {
        open();
        tab(R.id.friends_item);
        go(Link.webpage("W", W + "a", HOSTED));
        // With two history entries, the first back goes back inside the WebView.
        var web = shadowOf((WebView) shown().getView());
        web.pushEntryToHistory(W + "a");
        web.pushEntryToHistory(W + "b");
        back();
        assertEquals(1, web.getGoBackInvocations());
        // With a sheet open on top, back returns it to half-expanded (6) and leaves the web page
        // in place.
        post(BottomSheetEvent.forPlacemark("Desk", null));
        idle(1000);
        back();
        assertEquals(6, BottomSheetBehavior.from(a.bottomSheetView).getState());
        assertEquals("Webpage|URL=" + W + "a", key());
        // Further backs return to the Friends screen, then to Home, and only a back on Home
        // finishes the activity.
        back();
        assertEquals("Friends", key());
        assertEquals(R.id.friends_item, selected());
        back();
        assertEquals(R.id.home_item, selected());
        assertFalse(a.isFinishing());
        back();
        assertTrue(a.isFinishing());
    }

    // Location sharing
    @Test
    public void locationSharing() throws Exception {
        open();
        var ls = LocationSharing.shared();
        // Logs in to location sharing so that a stored user exists.
        setUserInfo(new UserInfo.UserInfoBuilder().name("Ada").build());
        post(LoginRequest.create("ada", "pw"));
        assertTrue(await(() -> prefs().getFriendsUser() != null));
        var u = prefs().getFriendsUser();
        // With Bluetooth on, a restart starts sharing and posts one notification on the Location
        // Sharing channel.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        restart();
        var n = shadowOf(a.getSystemService(NotificationManager.class));
        assertTrue(await(() -> n.getAllNotifications().size() == 1));
        assertEquals("Location Sharing", n.getAllNotifications().get(0).getChannelId());
        // A stored wrong password makes the restart fail with a toast and leaves the service
        // stopped.
        User wrong = prefs().getFriendsUser();
        wrong.setPassword("nope");
        prefs().setFriendsUser(wrong);
        restart();
        assertTrue(await(() -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(ls.isUploadingServiceRunning());
        // A user set 1600 ms after resume does not start uploading within 1000 ms, while one set
        // 1200 ms after resume does so within 400 ms.
        ls.setCurrentUser(null);
        restart();
        idle(1600);
        ls.setCurrentUser(u);
        idle(1000);
        assertFalse(ls.isUploadingServiceRunning());
        ls.setCurrentUser(null);
        restart();
        idle(1200);
        ls.setCurrentUser(u);
        idle(400);
        assertTrue(ls.isUploadingServiceRunning());
        // Stopping updates also turns the sharing preference off.
        ls.stopPostingLocationUpdates(a);
        assertFalse(prefs().isLocationSharingEnabled());
    }

    // Sign-in return
    @Test
    public void signInReturn() throws Exception {
        open();
        // The plain and TLS roots of the stub server are put into the first SSO record of the
        // data.
        String root = d.server.getBaseUri().replace("/api/", ""), tls = d.server.getSecureBaseUri().replace("/api/", "");
        prefs().setSsoInfo(SsoInfo.fromJson(new JSONObject(data("{https_base}", tls, "{base}", root)).getJSONArray("sso").getJSONObject(0)));
        setAuthInfo(null);
        go(Link.friends("i1"));
        // Signing in from the friends screen starts the authorization activity, whose intent is
        // fed back to MainActivity as a new intent.
        click(shown().getView(), "Sign in");
        d.run(next(), 100);
        c.newIntent(d.controllers.get(d.controllers.size() - 1).get().getIntent());
        // A successful return reopens Friends with the invite, stores auth and user info, and
        // posts a LoginRequest for the user's email.
        awaitKey("Friends|INVITE_ID=i1");
        assertNotNull(getAuthInfo());
        assertEquals("ada@example.edu", getUserInfo().getEmail());
        assertTrue(seen.stream().anyMatch(e -> e instanceof LoginRequest && "ada@example.edu".equals(((LoginRequest) e).getLogin())));
        // A failed authorization action lands on Account.
        c.newIntent(new Intent("com.valrorio.meridian.FAILED_AUTHORIZATION_RESPONSE"));
        idle(0);
        assertEquals("Account", key());
        go(Link.home());
        // An access-denied error delivered through the handle action shows a sign-in problem
        // dialog; after OK the Account screen is shown.
        c.newIntent(AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.toIntent().setAction("com.valrorio.meridian.HANDLE_AUTHORIZATION_RESPONSE"));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(dialog).contains("problem signing you in"));
        click(dialog, "OK");
        assertEquals("Account", key());
    }

    // Terms, logout, permissions
    @Test
    public void termsLogoutPermissions() throws Exception {
        // A zero acceptance time counts as terms not accepted, so the terms activity runs before
        // MainActivity.
        accepted = 0;
        uri = Uri.parse(W + "map");
        open();
        assertTrue(d.log.contains("screen: GDPRTermsOfServiceActivity"));
        // Accepting stores a positive time and lets MainActivity open on the deep link's map.
        click(d.controllers.get(1).get().getWindow().getDecorView(), "Accept");
        assertTrue(prefs().getTermsAcceptedAt(getCurrentApp().getOrganization()) > 0);
        a = (MainActivity) d.run(next(), 200);
        assertEquals(M + 1, key());
        // With acceptance set to this fixed time, a restart sends the user back to the terms
        // screen.
        prefs().setTermsAcceptedAt(getCurrentApp().getOrganization(), 1767225599000L);
        c = d.controllers.get(d.controllers.size() - 1);
        restart();
        assertEquals("GDPRTermsOfServiceActivity", started());
        post(BottomSheetEvent.forPlacemark("Desk", DESK));
        // With fine location denied, the sheet's Directions button asks for permission. A granted
        // result (0) for request 202 opens directions, here keyed by m1 instead of loc-north.
        shadowOf(d.app).denyPermissions("android.permission.ACCESS_FINE_LOCATION");
        click(fm().findFragmentByTag("SHEET_TAG").getView(), "Directions");
        a.onRequestPermissionsResult(202, new String[0], new int[]{0});
        assertEquals(DIR.replace("loc-north", "m1"), key());
        seen.clear();
        // Other request codes are forwarded on the bus as a PermissionsResultEvent.
        a.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertTrue(seen.get(0) instanceof PermissionsResultEvent);
        // Logout finishes the activity, returns to StartupActivity and clears auth.
        post(new LoggedOutEvent());
        assertTrue(a.isFinishing());
        assertEquals("StartupActivity", started());
        assertNull(getAuthInfo());
    }
}
