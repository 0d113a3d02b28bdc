/*
 * Tests MeridianAnalytics: Google Analytics hits on its trackers, and Keen events queued in the
 * Keen client's event store and flushed to AppDriver's stub server. setUp applies the stub's first
 * app, clears the access token and queued events, and waits for an empty store, so each test
 * starts with nothing queued. Helpers use reflection to reach the private tracker list, list
 * queued payloads by collection, and wait for a new payload after an action. trackers is public
 * static so StartupActivityTest can count launch hits.
 */
package com.valrorio.meridian.internal.analytics;

import static androidx.lifecycle.Lifecycle.Event.*;
import static org.junit.Assert.*;

import androidx.lifecycle.*;

import com.google.android.gms.analytics.Tracker;
import com.sun.net.httpserver.HttpServer;
import com.valrorio.appviewer.*;
import com.valrorio.appviewer.app.AppEntry;
import com.valrorio.meridian.Meridian;

import io.keen.client.java.*;

import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.*;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeridianAnalyticsTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/example-data.json")));
        driver = new AppDriver(data);
        MeridianApplication.applyCurrentApp(AppEntry.fromJson(new JSONObject(data).getJSONArray("apps").get(0).toString()));
        MeridianAnalytics.setAccessToken(null);
        MeridianAnalytics.clearKeenEvents();
        awaitEmpty();
    }

    @After
    public void tearDown() throws Exception {
        driver.stop();
    }

    public static List<Tracker> trackers() throws Exception {
        // Reads the static instance field, then its trackers list; renaming either private field
        // breaks this with an exception.
        Field instance = MeridianAnalytics.class.getDeclaredField("instance"), list = MeridianAnalytics.class.getDeclaredField("trackers");
        instance.setAccessible(true);
        list.setAccessible(true);
        return (List<Tracker>) list.get(instance.get(null));
    }

    private static List<String> queued(String collection) {
        List<String> events = new ArrayList<>();
        try {
            KeenEventStore store = KeenClient.client().getEventStore();
            // Handles are grouped by collection name under fake_project_id; a null collection
            // gathers payloads from all of them.
            for (Map.Entry<String, List<Object>> e : store.getHandles("fake_project_id").entrySet())
                for (Object handle : e.getValue())
                    if (collection == null || collection.equals(e.getKey())) events.add(store.get(handle));
        } catch (Exception e) {
            // Turned into an AssertionError so the helper can be used inside await lambdas, which
            // cannot throw checked exceptions.
            throw new AssertionError(e);
        }
        return events;
    }

    private static void awaitEmpty() {
        assertTrue(AppDriver.await(() -> queued(null).isEmpty(), 5000));
    }

    /**
     * Counts payloads before the action, waits for the count to grow, and returns the payload at
     * the old count, the first new one.
     */
    private static String queue(String collection, Runnable log) {
        int before = queued(collection).size();
        log.run();
        assertTrue(AppDriver.await(() -> queued(collection).size() > before, 5000));
        return queued(collection).get(before);
    }

    private String sent() {
        try {
            return driver.analyticsAtServer();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Double quotes become single quotes and "\/" becomes "/", so expected fragments can be
     * written plainly inside Java strings.
     */
    private static void has(Object found, String... parts) {
        for (String part : parts)
            assertTrue(found + " lacks " + part, found.toString().replace('"', '\'').replace("\\/", "/").contains(part));
    }

    // GA hits with dimensions; foreground gets a token and flushes, background flushes
    @Test
    public void appAnalyticsReachTrackerAndServer() throws Exception {
        MeridianAnalytics.event("Application", "Launch");
        MeridianAnalytics.screen("Home");
        MeridianAnalytics.crash("boom", new IllegalStateException("bad"));
        // The last three hits match the event, screen and crash calls, in that order.
        List<Map<String, String>> hits = trackers().get(0).getSentHits();
        int n = hits.size();
        has(hits.get(n - 3), "&t=event", "&ec=Application", "&ea=Launch", "&cd1=loc-north", "&cd2=5.8.0", "&cd3=org-eu", "&cd5=SDK",
                "&cd7=Example University");
        has(hits.get(n - 2), "&t=screenview", "&cd=Home");
        has(hits.get(n - 1), "&exd=boom - java.lang.IllegalStateException: bad");
        // The process lifecycle is driven by hand: a search queued while stopped reaches the
        // server after ON_START, and a screen event reaches it after the next ON_STOP.
        LifecycleRegistry app = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        app.handleLifecycleEvent(ON_STOP);
        queue("search", () -> MeridianAnalytics.logSearchEvent("library"));
        app.handleLifecycleEvent(ON_START);
        assertTrue(AppDriver.await(() -> sent().contains("library"), 5000));
        queue("screenviews", () -> MeridianAnalytics.logScreenEvent("Campus map"));
        app.handleLifecycleEvent(ON_STOP);
        assertTrue(AppDriver.await(() -> sent().contains("Campus map"), 5000));
    }

    // Keen payloads (no anonymousId: directions, heatmaps); session_start; clearing
    @Test
    public void keenQueue() throws Exception {
        has(queue("search", () -> MeridianAnalytics.logSearchEvent("cafe")), "'searchTerm':'cafe'", "/collections/search/v1.",
                "'locationId':'loc-north'", "'namespace':'com.valrorio.campus'", "'anonymousId':");
        MeridianAnalytics.setFromPlacemarkId("desk-1");
        // The placemark set just before is carried in the directions payload.
        String directions = queue("directions", () -> MeridianAnalytics.logDirectionsEvent("go", "", 1, 2, 3, 4));
        has(directions, "'placemarkId':'desk-1'");
        // Neither the directions nor the heatmaps payload carries anonymousId.
        assertFalse((directions + queue("heatmaps", () -> MeridianAnalytics.analyticsEvent("heatmaps", Map.of("x", 1), "t")))
                .contains("anonymousId"));
        has(queue("maps", () -> MeridianAnalytics.logMapEvent("north-m1")), "'map':{'id':'north-m1'}");
        // A new location id queues one session_start; setting the same id again adds none, so
        // lifecycle still holds one event.
        has(queue("lifecycle", () -> MeridianAnalytics.setLocationId("loc-a")), "'name':'session_start'");
        MeridianAnalytics.setLocationId("loc-a");
        queue("search", () -> MeridianAnalytics.logSearchEvent("x"));
        assertEquals(1, queued("lifecycle").size());
        // After an empty location id, the queued events drain from the store.
        MeridianAnalytics.setLocationId("");
        awaitEmpty();
        // A server that answers 409 on every path; the store still empties after a send against
        // it.
        HttpServer conflict = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        conflict.createContext("/", ex -> {
            ex.sendResponseHeaders(409, 0);
            ex.close();
        });
        conflict.start();
        Meridian.getShared().setAPIBaseUri("http://127.0.0.1:" + conflict.getAddress().getPort() + "/api/");
        queue("lifecycle", () -> MeridianAnalytics.setLocationId("loc-north"));
        MeridianAnalytics.setAccessTokenAndSendEvent(true);
        awaitEmpty();
        conflict.stop(0);
    }

    // replaceActiveTrackers, getGATrackerId
    @Test
    public void replaceTrackersAndTrackerId() throws Exception {
        // The GA tracker id is the first tracker's &cid value.
        assertEquals(trackers().get(0).get("&cid"), MeridianAnalytics.getGATrackerId());
        int n = trackers().size();
        // Adding UA-2 next to the existing tid appends one tracker at index n, which receives the
        // next event.
        MeridianAnalytics.replaceActiveTrackers(new String[]{"UA-2", trackers().get(0).get("&tid")}, null);
        MeridianAnalytics.event("Maps", "", "");
        has(trackers().get(n).getSentHits(), "&tid=UA-2", "&ec=Maps");
        assertEquals(n + 1, trackers().size());
        // Removing UA-2 brings the tracker count back to n.
        MeridianAnalytics.replaceActiveTrackers(new String[]{"UA-2"}, new String[]{"UA-2"});
        assertEquals(n, trackers().size());
    }
}
