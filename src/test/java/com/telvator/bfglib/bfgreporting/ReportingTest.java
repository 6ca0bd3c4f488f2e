/*
 * Checks the reports the game makes through its reporting library, under Robolectric. First, that
 * BfgReports calls leave joined values, counts and an event list in bfgSettings, and that these
 * are still there after the activity is destroyed, resetProcess runs and the game starts again.
 * Second, that custom events reach each configured Kontagent session, and none does once the key
 * table is emptied. Third, that purchases and sessions are measured by MobileAppTracker and
 * revenue by Kontagent. The helpers read bfgSettings back as strings, and the base class's start
 * and main drive the activity lifecycle.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.android.vending.billing.StandInBillingService;
import com.kontagent.Kontagent;
import com.mobileapptracker.MobileAppTracker;
import com.pelrorix.engine.android.BfgReports;
import com.pelrorix.engine.android.GameHost;
import com.pelrorix.engine.android.GameTestBase;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ReportingTest extends GameTestBase {

    /**
     * The map the reporting code keeps in bfgSettings under DATA_KEY; the tests read its entries
     * by string keys such as "46" and cast them as each assertion needs.
     */
    private static Map<?, ?> data() {
        return (Map<?, ?>) bfgSettings.get(bfgReporting.DATA_KEY);
    }

    /**
     * Flattens each stored event to "name parameters" by string concatenation. An event named
     * placement with parameters {placement=level_started} becomes "placement
     * {placement=level_started}", the form the assertions compare against.
     */
    private static List<String> events() {
        List<String> names = new ArrayList<String>();
        for (Object e : (List<?>) bfgSettings.get(bfgReporting.EVENTS_KEY)) {
            Map<?, ?> event = (Map<?, ?>) e;
            names.add(event.get("name") + " " + event.get("parameters"));
        }
        return names;
    }

    /**
     * Sends the name and object through the shared default center; the purchase test uses it to
     * post verification results that carry a SKU.
     */
    private static void post(String name, Object object) {
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, object), 0L);
    }

    @Test
    public void reportsAreKeptAndSurviveARestart() {
        start(false);
        BfgReports.reportsLogLevelStared("L1");
        BfgReports.reportsLogLevelStared("L2");
        BfgReports.reportsPurchasePayWallShown("a");
        BfgReports.reportsPurchasePayWallShown("b");
        BfgReports.reportsLogIAPButtonTappedRestore();
        // Two level starts are joined as "L1,L2" with count 2, and two paywall placements as
        // "a,b", while "44" keeps only the last one, "b".
        assertEquals("L1,L2", data().get("46"));
        assertEquals(2L, ((Number) data().get("47")).longValue());
        assertEquals("a,b", data().get("42"));
        assertEquals("b", data().get("44"));
        // Each of the five calls appends one event, in call order, so the list has five entries.
        assertEquals(List.of("placement {placement=level_started}", "placement {placement=level_started}",
                "placement {placement=end_paywall_opened}", "placement {placement=end_paywall_opened}",
                "IAP_btn_tapped {button=restore}"), events());

        // The activity is torn down and the process reset before the second start. The values
        // below grow from the old ones ("L1,L2,L3", count 3) instead of starting over, which shows
        // they were kept.
        main.pause().stop().destroy();
        resetProcess();
        start(false);
        BfgReports.reportsLogLevelStared("L3");
        assertEquals("L1,L2,L3", data().get("46"));
        assertEquals(3L, ((Number) data().get("47")).longValue());
        // 7 = the 5 earlier events + a session_end entry at index 5 recorded across the restart +
        // the new level start at index 6.
        assertEquals(7, events().size());
        assertTrue(events().get(5).startsWith("session_end "));
        assertEquals("placement {placement=level_started}", events().get(6));
    }

    @Test
    public void customEventsReachEveryKontagentSession() {
        // The two-key table is written before start so the game reads it at launch; one session
        // per key gives the 2 sessions below.
        bfgSettings.initialize(RuntimeEnvironment.getApplication());
        Hashtable<String, Object> keys = new Hashtable<String, Object>();
        keys.put("api_key1", "k1");
        keys.put("api_key2", "k2");
        bfgSettings.set("kontagent", keys);
        bfgSettings.write();
        start(false);
        List<Kontagent.Session> sessions = Kontagent.getSessions();
        assertEquals(2, sessions.size());
        // The single call reaches both sessions, with the name copied into st1 to st3 and the UDID
        // as the custom id.
        BfgReports.reportsLogCustomEvent("x");
        for (Kontagent.Session session : sessions) {
            assertTrue(session.running);
            assertEquals(bfgUtils.bfgUDID(), session.customId);
            assertEquals("event x {st1=x, st2=x, st3=x}", session.sent.get(session.sent.size() - 1));
        }

        // Stopping ends both sessions; after restart and resume, session 0 must receive the next
        // event.
        main.pause().stop();
        assertFalse(sessions.get(0).running || sessions.get(1).running);
        main.restart().resume();
        BfgReports.reportsLogCustomEvent("y");
        List<String> sent0 = sessions.get(0).sent;
        assertEquals("event y {st1=y, st2=y, st3=y}", sent0.get(sent0.size() - 1));

        // Emptying the table after start must stop further events: session 0's sent count stays
        // the same.
        bfgSettings.set("kontagent", new Hashtable<String, Object>());
        int sent = sessions.get(0).sent.size();
        BfgReports.reportsLogCustomEvent("z");
        assertEquals(sent, sessions.get(0).sent.size());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void purchasesAndSessionsAreMeasured() throws Exception {
        // 19.99 * 100.0 is 1998.999... as a double
        StandInBillingService.addProduct(GameHost.PRODUCT, "19.99", "USD", "Unlock", "Unlock the full game");
        // Set before start so the tracker can record "androidId a1d2", which awaitMeasured polls
        // for.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1d2");
        start(false);
        MobileAppTracker tracker = MobileAppTracker.getInstance();
        String androidId = "androidId a1d2";
        awaitMeasured(tracker, androidId);
        assertTrue(tracker.getMeasured().contains("userId " + bfgManager.sharedInstance().userID()));
        assertFalse(tracker.getMeasured().contains("session"));

        // A verification for an unknown SKU must measure nothing; only the known product adds an
        // action, so exactly one is counted.
        post("NOTIFICATION_VERIFICATION_SUCCEEDED", "no.such.sku");
        post("NOTIFICATION_VERIFICATION_SUCCEEDED", GameHost.PRODUCT);
        List<String> measured = tracker.getMeasured();
        assertEquals(1, measured.stream().filter(m -> m.startsWith("action")).count());
        assertTrue(measured.contains("action purchase 19.99 USD " + bfgUtils.bfgUDID()));
        List<String> sent = Kontagent.getSessions().get(0).sent;
        // 1999 is expected although 19.99 * 100.0 falls just below it, so the cents must be
        // rounded, not truncated.
        assertEquals("revenue 1999", sent.get(sent.size() - 1));

        main.pause().stop().restart().resume();
        main.pause().stop().restart().resume();
        measured = tracker.getMeasured();
        assertEquals(2, measured.stream().filter("session"::equals).count());
        assertTrue(measured.contains("referralSources MainActivity"));

        // After destroy, initialize and destroy again, the instance getInstance returns must still
        // come to record the Android ID.
        bfgHasOffers.destroy();
        bfgHasOffers.initialize();
        bfgHasOffers.destroy();
        awaitMeasured(MobileAppTracker.getInstance(), androidId);
    }

    /**
     * Polls up to 100 times at 20 ms, about 2 seconds, then asserts with the measured list as the
     * message so a failure shows what was recorded.
     */
    private static void awaitMeasured(MobileAppTracker tracker, String measure) throws InterruptedException {
        for (int i = 0; i < 100 && !tracker.getMeasured().contains(measure); i++) {
            Thread.sleep(20);
        }
        assertTrue(tracker.getMeasured().toString(), tracker.getMeasured().contains(measure));
    }
}
