/*
 * Checks the settings screen of MainActivity and the notification consent flow against shared
 * preferences and the test database. Preferences are driven as a user would drive them, by clicks,
 * dialogs and change listeners. Results are read back from summaries, started intents and stored
 * values. The IntListPreference test builds a bare PreferenceScreen and does not use the settings
 * fragment.
 */
package com.albelor.settings;

import static com.albelor.TestSupport.idle;
import static com.albelor.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.albelor.TestSupport;
import com.albelor.firebase.SettingsService;
import com.albelor.takedownlive.MainActivity;
import com.albelor.takedownlive.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Building MainActivity shows a consent dialog at start, which the notification test
        // accepts; idle() lets start-up work finish.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private SettingsFragment openSettings() {
        activity.<BottomNavigationView>findViewById(R.id.bottom_navigation).setSelectedItemId(R.id.settings_nav);
        idle();
        // f2 is the tag of the settings fragment; the cast fails if another fragment holds that
        // tag.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("f2");
    }

    private String pickDate(Preference preference, int year, int month, int day) {
        // The click opens an AlertDialog whose custom frame holds the DatePicker; updateDate takes
        // a zero-based month.
        preference.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        FrameLayout custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        ((DatePicker) custom.getChildAt(0)).updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Returns the raw stored string, or null if the key was never written.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(preference.getKey(), null);
    }

    @Test
    public void settingsPageShowsChoicesDatesLinksAndVersion() {
        SettingsFragment fragment = openSettings();
        ListPreference matchTime = fragment.findPreference("match_time");
        ListPreference matchOrder = fragment.findPreference("match_order");
        // With no saved choices, the summaries show the defaults and the custom range stays
        // hidden.
        assertEquals("Yesterday", matchTime.getSummary());
        assertEquals("Oldest First", matchOrder.getSummary());
        assertFalse(fragment.findPreference("custom_match_time").isVisible());

        // as the list dialog does on a choice
        assertTrue(matchTime.callChangeListener("Custom"));
        matchTime.setValue("Custom");
        assertTrue(matchOrder.callChangeListener("Newest First"));
        matchOrder.setValue("Newest First");
        assertEquals("Custom", matchTime.getSummary());
        assertEquals("Newest First", matchOrder.getSummary());
        // Choosing Custom reveals the start and end date entries, and Newest First makes the
        // service report a reversed order.
        assertTrue(fragment.findPreference("custom_match_time").isVisible());
        assertTrue(SettingsService.getInstance(activity).sortOrderIsReverse());

        Preference start = fragment.findPreference("match_start_date");
        Preference end = fragment.findPreference("match_end_date");
        // Month 2 is the third month. The stored value is day/month/year without padding, while
        // the summary shows month/day/year with two digits.
        assertEquals("7/3/2024", pickDate(start, 2024, 2, 7));
        assertEquals("03/07/2024", start.getSummary());
        assertEquals("25/12/2024", pickDate(end, 2024, 11, 25));
        assertEquals("12/25/2024", end.getSummary());

        ShadowActivity shadow = shadowOf(activity);
        // Earlier starts are cleared, so the next started intent is the one from this click.
        shadow.clearNextStartedActivities();
        fragment.findPreference("new").performClick();
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.maker.example/takedown-live-whats-new", view.getDataString());

        Preference contact = fragment.findPreference("contact");
        contact.performClick();
        // No mail app can take a message/rfc822 send, so the contact click starts nothing.
        assertNull(shadow.getNextStartedActivity());
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        // Once a resolver is registered for that send intent, the click wraps the intent in a
        // chooser.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mail);
        contact.performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The mail body carries the Android release and the app version, each on its own line.
        assertTrue(text.contains("Android Version: " + Build.VERSION.RELEASE + "\n"));
        assertTrue(text.contains("Takedown Live Version: 1.2.1(30)\n"));

        assertEquals("Version 1.2.1(30)", fragment.findPreference("version").getSummary());
    }

    @Test
    public void acceptedDialogAndSwitchesStoreTokenAndFlags() {
        String user = "live/users/" + SettingsService.getInstance(activity).userId + "/";
        // The token is read from the messaging task and used as the expected stored value.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the start-up dialog requests the notification permission and stores the token
        // under the user's node.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        assertEquals(token, read(user + "notificationToken"));
        // the permission granted later fetches the token again
        TestSupport.write(user + "notificationToken", "");
        // Blanking the token first means the later check proves that a new write took place.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(token, read(user + "notificationToken"));

        // This flag is written before the screen opens, so its switch should load unchecked from
        // the database while the other two load checked.
        TestSupport.write(user + "sendMatchEndNotification", false);
        SettingsFragment fragment = openSettings();
        SwitchPreference allow = fragment.findPreference("allow_notifications");
        SwitchPreference matchStart = fragment.findPreference("match_start");
        SwitchPreference matchEnd = fragment.findPreference("match_end");
        assertTrue(allow.isChecked());
        assertTrue(matchStart.isChecked());
        assertFalse(matchEnd.isChecked());

        // Turning notifications off clears the stored token to an empty string; turning them back
        // on writes the same token again.
        allow.performClick();
        idle();
        assertEquals("", read(user + "notificationToken"));
        allow.performClick();
        idle();
        assertEquals(token, read(user + "notificationToken"));
        // Each switch click flips its stored flag, so start goes from true to false and end from
        // false to true.
        matchStart.performClick();
        matchEnd.performClick();
        idle();
        assertEquals(false, read(user + "sendMatchStartNotification"));
        assertEquals(true, read(user + "sendMatchEndNotification"));
    }

    @Test
    public void intListPreferenceStoresIntAndShowsEntryLabel() {
        // A standalone manager over the application's preferences, so no fragment is needed.
        PreferenceManager manager = new PreferenceManager(RuntimeEnvironment.getApplication());
        IntListPreference preference = attach(manager);
        preference.setValue("20");
        // The value is stored as an int, so getInt returns 20; a string under this key would make
        // getInt throw ClassCastException.
        assertEquals(20, manager.getSharedPreferences().getInt("period", -1));
        assertEquals("Twenty", preference.getSummary());

        // A second preference on the same key reads the stored int back as the string 20 and maps
        // it to its label.
        IntListPreference readBack = attach(manager);
        assertEquals("20", readBack.getValue());
        assertEquals("Twenty", readBack.getSummary());
    }

    private IntListPreference attach(PreferenceManager manager) {
        // Each call builds a new screen. Adding the preference to it attaches the preference to
        // the manager's preferences, which loads any saved value.
        PreferenceScreen screen = manager.createPreferenceScreen(RuntimeEnvironment.getApplication());
        IntListPreference preference = new IntListPreference(RuntimeEnvironment.getApplication());
        preference.setKey("period");
        preference.setEntries(new String[]{"Ten", "Twenty"});
        preference.setEntryValues(new String[]{"10", "20"});
        screen.addPreference(preference);
        return preference;
    }
}
