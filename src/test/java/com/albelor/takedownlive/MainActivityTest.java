/*
 * Tests MainActivity under Robolectric on four points: the first start signs in, writes a user
 * record and asks about notifications once; the bottom navigation moves the pager and changes the
 * action bar; the connection receiver is attached only while the scores page is shown; and the
 * chosen page survives a restart. The sign-in state and the database tree live in static fields
 * for the whole process, so every test first calls TestSupport.reset(). Database callbacks are
 * posted to the main looper, so each check follows idle().
 */
package com.albelor.takedownlive;

import static com.albelor.TestSupport.idle;
import static com.albelor.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.albelor.TestSupport;
import com.albelor.firebase.SettingsService;
import com.albelor.scores.ScoresRecyclerFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void firstStartSignsInCreatesUserAndAsksForNotificationsOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        String uid = SettingsService.getInstance(RuntimeEnvironment.getApplication()).userId;
        assertNotNull(uid);
        assertEquals(Map.of("notificationToken", "", "sendMatchStartNotification", true,
                "sendMatchEndNotification", true), read("live/users/" + uid));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        activity.finish();

        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // getLatestDialog still returns the dismissed dialog when the second start shows none, so
        // this checks that no new dialog was shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(uid, SettingsService.getInstance(RuntimeEnvironment.getApplication()).userId);
    }

    @Test
    public void bottomNavigationSwitchesPagesAndActionBar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        ViewPager2 pager = activity.findViewById(R.id.pager);
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals("My Teams", actionBar.getTitle());

        navigation.setSelectedItemId(R.id.scores_nav);
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(actionBar.getCustomView().findViewById(R.id.info_button));
        assertFalse((actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0);

        navigation.setSelectedItemId(R.id.settings_nav);
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Settings", actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0);
    }

    @Test
    public void offlineScoresPageWatchesTheConnectionOnlyWhileShown() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        controller.get().<BottomNavigationView>findViewById(R.id.bottom_navigation).setSelectedItemId(R.id.scores_nav);
        idle();
        assertEquals(1, connectionReceivers());
        controller.pause();
        assertEquals(0, connectionReceivers());
        controller.resume();
        assertEquals(1, connectionReceivers());
    }

    private static long connectionReceivers() {
        // Counts the application's registered receivers that are
        // ScoresRecyclerFragment.InternetChangeReceiver instances.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof ScoresRecyclerFragment.InternetChangeReceiver)
                .count();
    }

    @Test
    public void savedPageComesBackOnNextStart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        controller.get().<ViewPager2>findViewById(R.id.pager).setCurrentItem(2, false);
        controller.saveInstanceState(new Bundle()).pause().stop().destroy();

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(2, next.<ViewPager2>findViewById(R.id.pager).getCurrentItem());
        assertEquals("Settings", next.getSupportActionBar().getTitle());
        BottomNavigationView navigation = next.findViewById(R.id.bottom_navigation);
        assertEquals(R.id.settings_nav, navigation.getSelectedItemId());
        // Turning the pager from code must also move the navigation selection, here to scores_nav.
        next.<ViewPager2>findViewById(R.id.pager).setCurrentItem(1, false);
        assertEquals(R.id.scores_nav, navigation.getSelectedItemId());
    }
}
