/*
 * Static helpers shared across screens: a one-button message dialog, a network check, a fixed
 * version label, midnight cutoff dates measured back from now, and an in-place sort of match lists
 * by team, event, meet type and update time. The methods keep no state and do not call one
 * another.
 */
package com.albelor.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.albelor.firebasedatamodel.TVMatch;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Utilities {

    /**
     * The OK button only dismisses the dialog, so the caller gets no callback and this method
     * returns before the user answers.
     */
    public static void showSimpleOKAlert(Activity activity, String message) {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                (dialog1, which) -> dialog1.dismiss());
        dialog.show();
    }

    public static boolean connectedToInternet(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network, and a network that is
        // still connecting also counts as connected.
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /**
     * The label is hard-coded, so it changes only when this literal is edited.
     */
    public static String takedownLiveVersion() {
        return "1.2.1(30)";
    }

    public static Date calculateDate(int daysAgo) {
        // build a cutoff date, today - 'daysAgo' days
        Calendar cal = Calendar.getInstance();

        // Subtracting DAY_OF_YEAR rolls back across month and year ends. Hour, minute and second
        // are then zeroed, so an argument of 7 gives the start of the day seven days before today
        // in the default time zone. Milliseconds keep their current value.
        cal.add(Calendar.DAY_OF_YEAR, -daysAgo);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return cal.getTime();
    }

    public static Date oneMonthAgo() {
        Calendar cal = Calendar.getInstance();
        int monthsAgo = 1;
        // Rolls back one calendar month and then zeroes the time as calculateDate does. When the
        // earlier month is shorter, Calendar.add clamps the day to that month's last day.
        cal.add(Calendar.MONTH, -monthsAgo);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        return cal.getTime();
    }

    /**
     * Sort list of matches based on team name, event, and date
     */
    public static void sortCompletedMatches(List<TVMatch> matches, boolean newFirst) {
        // Sorts the caller's list in place. If either match in a pair lacks a wrestler, a team
        // name, an event name or an update time, the pair compares as equal.
        Collections.sort(matches, (m1, m2) -> {
            int ret = 0;
            if (m1.getWrestler() == null | m2.getWrestler() == null) {
                return ret;
            }
            if (m1.getWrestler().getTeamName() == null | m2.getWrestler().getTeamName() == null) {
                return ret;
            }
            if (m1.getEventName() == null | m2.getEventName() == null) {
                return ret;
            }
            if (m1.getUpdatedAt() == null | m2.getUpdatedAt() == null) {
                return ret;
            }

            // compare team names
            ret = m1.getWrestler().getTeamName().compareToIgnoreCase(m2.getWrestler().getTeamName());
            if (ret != 0) {
                return ret;
            }

            // compare event names
            ret = m1.getEventName().compareToIgnoreCase(m2.getEventName());
            if (ret != 0) {
                return ret;
            }

            // When the team and event names match, a dual-meet event sorts ahead of one that is
            // not, and dates are only compared after that.
            if (!m1.eventIsDualMeet() && m2.eventIsDualMeet()) {
                return 1;
            }

            if (m1.eventIsDualMeet() && !m2.eventIsDualMeet()) {
                return -1;
            }

            // compare the dates
            if (newFirst) {
                return m2.getUpdatedAt().compareTo(m1.getUpdatedAt());
            } else {
                return m1.getUpdatedAt().compareTo(m2.getUpdatedAt());
            }
        });
    }
}
