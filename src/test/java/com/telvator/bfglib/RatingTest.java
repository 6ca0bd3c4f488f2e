/*
 * Tests the rating prompt and the direct rating flow, driven through BfgReports and returns to the
 * foreground. Rating state lives in bfgSettings under the kbfgRating keys; tests seed those keys,
 * resume the activity, and use prompt() to see whether a dialog is showing. Other checks cover
 * what each button and the back key persist and report, the use count rising with each launch, and
 * the counters being reset when the stored version changes.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrorix.engine.android.BfgReports;
import com.pelrorix.engine.android.GameTestBase;
import com.telvator.bfglib.bfgreporting.bfgReporting;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RatingTest extends GameTestBase {
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;

    /**
     * Advances the main looper by one second so that a delayed prompt can appear, then returns the
     * latest dialog only if it is still showing, otherwise null.
     */
    private static Dialog prompt() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private void restart() {
        main.pause().stop().destroy();
        resetProcess();
        start(false);
    }

    /**
     * Checks that the review view intent was started and that the rated flag was stored.
     */
    private void assertReviewOpened() {
        Intent review = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("market://details?id=com.telvator.mwchgoogfree", review.getDataString());
        assertTrue(bfgSettings.getBoolean("kbfgRatingRatedCurrentVersion", false));
    }

    // Arranges the rating state (ages in days), returns to the foreground and tells whether the prompt came.
    private boolean promptsOnResume(double used, int uses, int events, boolean declined, boolean rated, double reminded) {
        long now = System.currentTimeMillis();
        bfgSettings.set("kbfgRatingFirstUseDate", now - (long) (used * DAY));
        // Stored one below uses, so the count reaches uses once the return to the foreground
        // counts as a use.
        bfgSettings.set("kbfgRatingUseCount", uses - 1);
        bfgSettings.set("kbfgRatingSignificantEventCount", events);
        bfgSettings.set("kbfgRatingDeclinedToRate", declined);
        bfgSettings.set("kbfgRatingRatedCurrentVersion", rated);
        // The reminder date is stored in seconds, while the first-use date is in milliseconds;
        // reminded 2 puts it two days back.
        bfgSettings.set("kbfgRatingReminderRequestDate", (now - (long) (reminded * DAY)) / 1000);
        main.pause().stop().restart().resume();
        Dialog d = prompt();
        // Dismissing a shown dialog stops the next call from finding it still showing.
        if (d != null) {
            d.dismiss();
            idle();
        }
        return d != null;
    }

    @Test
    public void mainMenuRateMarksRatedAndOpensTheReviewPage() {
        start(false);
        // The direct rating opens the review page without a prompt, and the rated flag must
        // survive a new process and reach the engine as nativeRate(1).
        BfgReports.rateDirect();
        idle();
        assertReviewOpened();
        main.pause().stop();
        resetProcess();
        start(false);
        assertTrue(calls().contains("nativeRate(1)"));
        assertTrue(bfgSettings.getBoolean("kbfgRatingRatedCurrentVersion", false));
    }

    @Test
    public void promptButtonsAndBackKeyCloseItAndAreReported() {
        start(false);
        watch("BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED");
        // Later, cancel, the back key (marked 0) and rate, in that order; rate comes last because
        // the review page it opens is checked after the loop.
        int[] buttons = {bfgRatingInternal.LATER_ID, bfgRatingInternal.CANCEL_ID, 0, bfgRatingInternal.RATE_ID};
        for (int i = 0; i < buttons.length; i++) {
            // Clears the decline and the reminder left by the previous pass so that the prompt can
            // show again.
            bfgSettings.set("kbfgRatingDeclinedToRate", false);
            bfgSettings.set("kbfgRatingReminderRequestDate", 0);
            BfgReports.rate();
            // Two requests must show only one dialog, so the count of shown dialogs grows by one
            // per pass.
            BfgReports.rate();
            Dialog d = prompt();
            assertEquals(i + 1, ShadowDialog.getShownDialogs().size());
            TypedValue background = new TypedValue();
            d.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
            // A background luminance below 0.2 means the dialog uses a dark theme.
            assertTrue(Color.luminance(background.data) < 0.2f);
            // The message text is the first child of the rate button's parent.
            ViewGroup box = (ViewGroup) d.findViewById(bfgRatingInternal.RATE_ID).getParent();
            assertTrue(((TextView) box.getChildAt(0)).getText().toString().contains("FC2"));
            assertNotNull(d.findViewById(bfgRatingInternal.LATER_ID));
            assertNotNull(d.findViewById(bfgRatingInternal.CANCEL_ID));
            if (buttons[i] == 0) {
                d.onBackPressed();
            } else {
                d.findViewById(buttons[i]).performClick();
            }
            idle();
            assertFalse(d.isShowing());
            assertEquals(i + 1, posted.size());
            // Only cancel and back store a decline, and only later sets the reminder date to the
            // current time in seconds, within 60.
            assertEquals(i == 1 || i == 2, bfgSettings.getBoolean("kbfgRatingDeclinedToRate", false));
            assertEquals(i == 0, Math.abs(bfgSettings.getLong("kbfgRatingReminderRequestDate", 0) - System.currentTimeMillis() / 1000) < 60);
            if (i < 3) {
                assertNull(shadowOf(main.get()).getNextStartedActivity());
                assertFalse(bfgSettings.getBoolean("kbfgRatingRatedCurrentVersion", false));
            }
        }
        assertReviewOpened();
        // The tap events in the stored event log must report back as no, the same as cancel.
        List<Object> taps = ((List<Map<String, Object>>) bfgSettings.get(bfgReporting.EVENTS_KEY)).stream()
                .filter(e -> "ratePrompt_tapped".equals(e.get("name")))
                .map(e -> ((Map<?, ?>) e.get("parameters")).get("button")).collect(Collectors.toList());
        assertEquals(List.of("later", "no", "no", "yes"), taps);
        assertEquals(4L, ((Map<?, ?>) bfgSettings.get(bfgReporting.DATA_KEY)).get("38"));
    }

    @Test
    public void launchesCountUsesAndTheThirdPromptsANewUser() {
        // The first two launches do not prompt; the third brings the use count to 3 and prompts.
        start(false);
        assertNull(prompt());
        assertEquals(1, bfgSettings.getInteger("kbfgRatingUseCount", 0));
        restart();
        assertNull(prompt());
        restart();
        assertEquals(3, bfgSettings.getInteger("kbfgRatingUseCount", 0));
        assertNotNull(prompt());
    }

    @Test
    public void automaticPromptRules() {
        // The thresholds are written before start so that the first launch reads them: 1 day, 3
        // uses, 1 event, and 1 day before reminding.
        bfgSettings.initialize(RuntimeEnvironment.getApplication());
        Hashtable<String, Object> ratings = new Hashtable<>();
        ratings.put("days_until_prompt", 1);
        ratings.put("uses_until_prompt", 3);
        ratings.put("significant_events_until_prompt", 1);
        ratings.put("days_before_reminding", 1);
        bfgSettings.set("ratings", ratings);
        bfgSettings.write();
        start(false);
        assertNull(prompt());
        // The baseline prompts; each following line changes one input: too new, too few uses, no
        // event, declined, already rated, reminded too recently.
        assertTrue(promptsOnResume(2, 3, 1, false, false, 2));
        assertFalse(promptsOnResume(0.5, 3, 1, false, false, 2));
        assertFalse(promptsOnResume(2, 2, 1, false, false, 2));
        assertFalse(promptsOnResume(2, 3, 0, false, false, 2));
        assertFalse(promptsOnResume(2, 3, 1, true, false, 2));
        assertFalse(promptsOnResume(2, 3, 1, false, true, 2));
        assertFalse(promptsOnResume(2, 3, 1, false, false, 0.5));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, even the baseline does not prompt.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(promptsOnResume(2, 3, 1, false, false, 2));

        // A stored version that differs makes the next return reset the counters: uses to 1 for
        // this launch, events to 0, both flags to false, and the version to 1.0.
        bfgSettings.set("kbfgRatingCurrentVersion", "0.9");
        bfgSettings.set("kbfgRatingUseCount", 9);
        bfgSettings.set("kbfgRatingSignificantEventCount", 4);
        bfgSettings.set("kbfgRatingDeclinedToRate", true);
        bfgSettings.set("kbfgRatingRatedCurrentVersion", true);
        main.pause().stop().restart().resume();
        idle();
        assertEquals("1.0", bfgSettings.getString("kbfgRatingCurrentVersion", null));
        assertEquals(1, bfgSettings.getInteger("kbfgRatingUseCount", 0));
        assertEquals(0, bfgSettings.getInteger("kbfgRatingSignificantEventCount", -1));
        assertFalse(bfgSettings.getBoolean("kbfgRatingDeclinedToRate", true));
        assertFalse(bfgSettings.getBoolean("kbfgRatingRatedCurrentVersion", true));
    }
}
