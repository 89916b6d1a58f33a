/*
 * Checks the launcher Categories screen and the Instructions screen, which share a
 * don't-show-again flag in the MainActivity.filename preferences. It also checks that MainActivity
 * records a screen hit in the application's tracker. Tests write the flag directly to set up the
 * state Categories reads on create.
 */
package com.obdalix.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.filename, 0);
    }

    @Test
    public void launcherListsCategoriesShowsInstructionsFirstAndOpensThePick() {
        Categories start = Robolectric.buildActivity(Categories.class).setup().get();
        assertEquals(Constants.CATEGORIES.length, start.getListAdapter().getCount());
        assertEquals("Macro", start.getListAdapter().getItem(2));
        // The flag is unset in a fresh test, so Categories starts Instructions first.
        assertEquals(Instructions.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        shadowOf(start.getListView()).performItemClick(2);
        Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The extra is the clicked list position, 2 here.
        assertEquals(2, opened.getIntExtra(MainActivity.CAT, -1));
    }

    @Test
    public void launcherSkipsInstructionsOnceDontShowAgainIsStored() {
        // commit writes synchronously, so the flag is in place before Categories reads it in
        // onCreate.
        prefs().edit().putBoolean(MainActivity.INSTPREF, false).commit();
        Categories start = Robolectric.buildActivity(Categories.class).setup().get();
        // No started activity means the instructions were skipped.
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void instructionsBoxStoresTheFlagAndOkCloses() {
        Instructions inst = Robolectric.buildActivity(Instructions.class).setup().get();
        CheckBox box = inst.findViewById(R.id.instCheck);
        assertFalse(box.isChecked());
        // Checking the box stores false and unchecking stores true. Each read uses the opposite
        // default, so a missing write fails.
        box.performClick();
        assertFalse(prefs().getBoolean(MainActivity.INSTPREF, true));
        box.performClick();
        assertTrue(prefs().getBoolean(MainActivity.INSTPREF, false));
        inst.findViewById(R.id.instBtn).performClick();
        assertTrue(inst.isFinishing());
    }

    @Test
    public void screenHitReachesTheTracker() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Tracker tracker = ((Analytics) RuntimeEnvironment.getApplication()).getTracker(Analytics.TrackerName.APP_TRACKER);
        assertEquals(Constants.ANALYTICS_ID, tracker.trackingId);
        // Reads the last recorded hit, which must be the screen view named MainActivityNative.
        assertEquals("MainActivityNative", tracker.hits.get(tracker.hits.size() - 1).get("screen"));
        assertEquals("screenview", tracker.hits.get(tracker.hits.size() - 1).get("type"));
    }
}
