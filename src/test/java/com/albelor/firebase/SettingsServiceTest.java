/*
 * Covers the user settings: how a refreshed messaging token is written, how dates and sort order
 * come out of the default shared preferences, and how missing database values reach callbacks as
 * false.
 */
package com.albelor.firebase;

import static com.albelor.TestSupport.idle;
import static com.albelor.TestSupport.read;
import static com.albelor.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.albelor.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private SettingsService settings;
    private String user;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        settings = SettingsService.getInstance(context);
        // idle runs the setup's pending callbacks before userId is read to build the user path.
        settings.setupOrMigrateUser();
        idle();
        user = "live/users/" + settings.userId + "/";
    }

    @Test
    public void newTokenIsStoredOnlyOverAnExistingOne() {
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        service.onNewToken("first");
        idle();
        // After setup the stored token reads as an empty string, and "first" does not replace it.
        assertEquals("", read(user + "notificationToken"));

        // Once a real token is stored, the next new token overwrites it.
        write(user + "notificationToken", "old");
        service.onNewToken("third");
        idle();
        assertEquals("third", read(user + "notificationToken"));
    }

    @Test
    public void dateFromPreferencesFallsBackToNow() {
        prefs.edit().putString("match_start_date", "7/3/2024").putString("match_end_date", "soon").commit();
        // "7/3/2024" reads day first, as 7 March 2024; GregorianCalendar counts months from zero,
        // so 2 is March.
        assertEquals(new GregorianCalendar(2024, 2, 7).getTime(), settings.getMatchStartDate());
        long now = System.currentTimeMillis();
        // An unparsable end date and an absent key both fall back to the current time, checked
        // within five seconds.
        assertTrue(Math.abs(settings.getMatchEndDate().getTime() - now) < 5000);
        assertTrue(Math.abs(SettingsService.getDateFromPreferences("none", context).getTime() - now) < 5000);
    }

    @Test
    public void sortOrderIsReverseOnlyForNewestFirst() {
        assertFalse(settings.sortOrderIsReverse());
        // Only the value "Newest First" turns reverse order on; with nothing stored it is off.
        prefs.edit().putString("match_order", "Newest First").commit();
        assertTrue(settings.sortOrderIsReverse());
    }

    @Test
    public void missingValuesReadAsFalse() {
        write(user + "sendMatchStartNotification", null);
        write(user + "sendMatchEndNotification", null);
        List<Boolean> values = new ArrayList<>();
        settings.getSendMatchStartNotification(values::add);
        settings.getSendMatchEndNotification(values::add);
        // write idles, so each callback queued before a write is delivered before that write
        // changes the value, and the five results follow call order.
        settings.getHasNotificationToken(values::add);
        write(user + "notificationToken", null);
        settings.getHasNotificationToken(values::add);
        write(user + "notificationToken", "abc");
        settings.getHasNotificationToken(values::add);
        idle();
        // The token reads false both as left by setup and once deleted, and true only after "abc"
        // is stored.
        assertEquals(List.of(false, false, false, false, true), values);
    }
}
