/*
 * Builds the settings screen from the preferences XML and wires each row. List choices show their
 * value as the summary, and the custom-date category appears only for the "Custom" match time.
 * Date rows open a picker that writes the chosen day to shared preferences. Notification switches
 * read and write their state through the settings service. appContext is set in onAttach, which
 * the fragment lifecycle runs before onCreatePreferences, so the lookups here can use it; rows are
 * null-checked before wiring, so a key missing from the XML leaves that row unconfigured.
 */
package com.albelor.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.albelor.firebase.FirebaseMessagingService;
import com.albelor.firebase.SettingsService;
import com.albelor.general.Utilities;
import com.albelor.takedownlive.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SettingsFragment extends PreferenceFragmentCompat {

    private static final String TAG = "SettingsFragment";
    private Context appContext;

    /**
     * Used only for summaries; stored dates are written in a different day/month/year form below.
     */
    SimpleDateFormat displayedDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        Log.d(TAG, "onCreatePreferences");
        setPreferencesFromResource(R.xml.preferences, rootKey);

        // The default shared preferences are the store the preference XML writes to, so values
        // read here match the rows.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        SettingsService settingsService = SettingsService.getInstance(appContext);

        PreferenceCategory customMatchTimePreferenceCategory = findPreference(SettingsService.kCustomMatchTime);
        ListPreference matchTimePreference = findPreference(SettingsService.kMatchTime);
        Preference matchStartDatePreference = findPreference(SettingsService.kMatchStartDate);
        Preference matchEndDatePreference = findPreference(SettingsService.kMatchEndDate);
        ListPreference matchOrderPreference = findPreference(SettingsService.kMatchOrder);
        SwitchPreference allowNotificationsPreference = findPreference("allow_notifications");
        SwitchPreference matchStartNotificationPreference = findPreference("match_start");
        SwitchPreference matchEndNotificationPreference = findPreference("match_end");
        Preference sendTakedownLiveFeedbackPreference = findPreference("new");
        Preference contactTakedownLiveSupportPreference = findPreference("contact");
        Preference takedownLiveVersionPreference = findPreference("version");

        // Visible only when the stored match time is "Custom"; an unset value falls back to
        // "yesterday" and keeps the category hidden.
        if (customMatchTimePreferenceCategory != null) {
            customMatchTimePreferenceCategory.setVisible(false);
            customMatchTimePreferenceCategory.setVisible(sp.getString(SettingsService.kMatchTime, "yesterday")
                    .equals("Custom"));
        }

        if (matchTimePreference != null) {
            // The summary shows the raw value, not the entry label; the listener updates it and
            // the category before the value is saved, and returning true lets the save go ahead.
            matchTimePreference.setSummary(matchTimePreference.getValue());
            matchTimePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                preference.setSummary(newValue.toString());
                //noinspection ConstantConditions
                customMatchTimePreferenceCategory.setVisible(newValue.toString().equals("Custom"));
                return true;
            });
        }

        if (matchOrderPreference != null) {
            matchOrderPreference.setSummary(matchOrderPreference.getValue());
            matchOrderPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                preference.setSummary(newValue.toString());
                return true;
            });
        }

        if (matchStartDatePreference != null) {
            // The summary is read from stored preferences at screen creation and after each
            // change, never cached.
            Date startDate = SettingsService.getDateFromPreferences(SettingsService.kMatchStartDate, appContext);
            matchStartDatePreference.setSummary(displayedDateFormat.format(startDate));
            matchStartDatePreference.setOnPreferenceClickListener(preference -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle(preference.getTitle());
                final DatePicker picker = new DatePicker(appContext);
                Date startDateDialog = SettingsService.getDateFromPreferences(SettingsService.kMatchStartDate, appContext);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(startDateDialog);
                // Calendar and DatePicker both count months from 0, so the stored date's month
                // passes straight to the picker.
                picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH), null);

                builder.setView(picker);
                // The picker's 0-based month is stored 1-based as an unpadded day/month/year
                // string, so day 5 with picker month 2 becomes "5/3/" followed by the year.
                builder.setPositiveButton("Ok", (dialog, which) -> {
                    int day = picker.getDayOfMonth();
                    int month = picker.getMonth() + 1;
                    int year = picker.getYear();

                    // This writes through the editor, not the preference, so the summary is
                    // refreshed here by re-reading the value; apply updates the in-memory copy at
                    // once, so the read sees it.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(SettingsService.kMatchStartDate, day + "/" + month + "/" + year);
                    editor.apply();

                    Date startDatePreference = SettingsService.getDateFromPreferences(SettingsService.kMatchStartDate, appContext);
                    preference.setSummary(displayedDateFormat.format(startDatePreference));
                });
                // Cancel only closes the dialog and stores nothing.
                builder.setNegativeButton("Cancel", null);
                builder.show();
                return true;
            });
            // Re-reads the stored date rather than using newValue, keeping the summary in the same
            // display format.
            matchStartDatePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                Date startDateChanged = SettingsService.getDateFromPreferences(SettingsService.kMatchStartDate, appContext);
                preference.setSummary(displayedDateFormat.format(startDateChanged));
                return true;
            });

            // Wired only inside the start-date check, so the end-date row is configured only when
            // the start-date row exists; its dialog repeats the same steps with the end-date key.
            if (matchEndDatePreference != null) {
                Date endDate = SettingsService.getDateFromPreferences(SettingsService.kMatchEndDate, appContext);
                matchEndDatePreference.setSummary(displayedDateFormat.format(endDate));
                matchEndDatePreference.setOnPreferenceClickListener(preference -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setTitle(preference.getTitle());
                    final DatePicker picker = new DatePicker(appContext);
                    Date endDateDialog = SettingsService.getDateFromPreferences(SettingsService.kMatchEndDate, appContext);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(endDateDialog);
                    picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH), null);

                    builder.setView(picker);
                    builder.setPositiveButton("Ok", (dialog, which) -> {
                        int day = picker.getDayOfMonth();
                        int month = picker.getMonth() + 1;
                        int year = picker.getYear();

                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString(SettingsService.kMatchEndDate, day + "/" + month + "/" + year);
                        editor.apply();

                        Date endDatePreference = SettingsService.getDateFromPreferences(SettingsService.kMatchEndDate, appContext);
                        preference.setSummary(displayedDateFormat.format(endDatePreference));
                    });
                    builder.setNegativeButton("Cancel", null);
                    builder.show();
                    return true;
                });
                matchEndDatePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                    Date endDateChanged = SettingsService.getDateFromPreferences(SettingsService.kMatchEndDate, appContext);
                    preference.setSummary(displayedDateFormat.format(endDateChanged));
                    return true;
                });
            }
        }

        if (allowNotificationsPreference != null) {
            // The switch starts from the settings service's answer, delivered through a callback,
            // not from a locally stored value.
            settingsService.getHasNotificationToken(allowNotificationsPreference::setChecked);

            allowNotificationsPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                Log.d(TAG, "allow notifications is now " + newValue);
                // Turning on requests a messaging token through the host activity, and turning off
                // asks the service to remove the stored token; returning true keeps the new switch
                // state.
                if (newValue.equals(true)) {
                    FirebaseMessagingService.getToken(requireActivity());
                } else {
                    settingsService.removeNotificationToken();
                }
                return true;
            });
        }

        if (matchStartNotificationPreference != null) {
            // The initial state comes from the service, and each toggle is written back; the cast
            // holds because a switch reports Boolean values.
            settingsService.getSendMatchStartNotification(matchStartNotificationPreference::setChecked);

            matchStartNotificationPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                Log.d(TAG, "matchStartNotification is now " + newValue);
                settingsService.setSendMatchStartNotification((Boolean) newValue);
                return true;
            });
        }

        if(matchEndNotificationPreference != null) {
            // Same pattern as the match-start switch, using the match-end getter and setter.
            settingsService.getSendMatchEndNotification(matchEndNotificationPreference::setChecked);

            matchEndNotificationPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                Log.d(TAG, "matchEndNotification is now " + newValue);
                settingsService.setSendMatchEndNotification((Boolean) newValue);
                return true;
            });
        }

        if(sendTakedownLiveFeedbackPreference != null) {
            sendTakedownLiveFeedbackPreference.setOnPreferenceClickListener(preference -> {
                // Hands a web page to whatever app handles view intents.
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(Uri.parse("http://www.maker.example/takedown-live-whats-new"));
                startActivity(viewIntent);
                return true;
            });
        }

        if(contactTakedownLiveSupportPreference != null) {
            contactTakedownLiveSupportPreference.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type targets apps that accept mail messages, and the body is
                // prefilled with the OS release, app version, manufacturer and model for support.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@maker.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Takedown LIVE Android Support");
                intent.putExtra(Intent.EXTRA_TEXT, "Android Version: " + Build.VERSION.RELEASE + "\n" +
                        "Takedown Live Version: " + Utilities.takedownLiveVersion() + "\n" +
                        "Device Manufacturer: " + Build.MANUFACTURER + "\n" +
                        "Device Model: " + Build.MODEL + "\n\n");

                // Starting an intent no app can handle throws ActivityNotFoundException, so the
                // launch is skipped when nothing resolves; the click still reports handled.
                if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                    startActivity(Intent.createChooser(intent, "Select an email app"));
                }
                return true;
            });
        }

        if (takedownLiveVersionPreference != null) {
            // The version row shows a fixed label as its summary.
            takedownLiveVersionPreference.setSummary("Version 1.2.1(30)");
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for the dialogs, pickers and preference reads in onCreatePreferences.
        appContext = context;
    }
}
