/*
 * Keeps per-device settings in Android shared preferences and per-user settings in Firebase
 * Realtime Database, all through one process-wide instance. Local values are read and written
 * synchronously through the default preferences: navigation tab, history order, match time and
 * date range, and the notification-request flag. Remote values live under the user node keyed by
 * userId. setupOrMigrateUser fills in userId, so it has to run before any method that builds a
 * database path from it. Database reads are asynchronous and answer through the two callback
 * interfaces only when the read succeeds, while writes and transactions are started without
 * waiting for their outcome.
 */
package com.albelor.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public class SettingsService {

    private static final String TAG = "SettingsService";

    private final Context context;
    private static final String kSelectedNavigation = "selected_navigation";
    private static final String kUid = "uid";
    private static final String kHasRequestedNotifications = "hasRequestedNotifications";
    public static final String kMatchTime = "match_time";
    public static final String kCustomMatchTime = "custom_match_time";
    public static final String kMatchStartDate = "match_start_date";
    public static final String kMatchEndDate = "match_end_date";
    public static final String kMatchOrder = "match_order";
    /**
     * Default shared preferences of the context given at construction; every local getter and
     * setter except the followed-teams pair goes through it.
     */
    SharedPreferences prefs;
    /**
     * Stays null until setupOrMigrateUser runs; TeamsService also reads it directly to find the
     * user's followed-teams node.
     */
    public  String userId;

    /**
     * Reads a date stored as day/month/four-digit-year text and never returns null. A missing key,
     * an empty string and unparseable text all give the current moment. A new formatter is built
     * per call because SimpleDateFormat is not thread-safe, and Locale.US keeps parsing
     * independent of the device locale.
     */
    public static Date getDateFromPreferences(String key, Context mContext) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String mDateString = prefs.getString(key, "");
        if (!mDateString.isEmpty()) {
            Date mDate = null;
            try {
                mDate = sdf.parse(mDateString);
            } catch (ParseException e) {
                // This fallback keeps the current time of day, while a parsed value always falls
                // at midnight, so callers comparing days should not rely on the time part.
                return  new Date();
            }
            return  mDate;
        } else {
            return new Date();
        }
    }

    public String getMatchTime() {
        // Falls back to "yesterday" when nothing has been stored yet.
        return prefs.getString(kMatchTime, "yesterday");
    }

    public Date getMatchStartDate() {
        return getDateFromPreferences(kMatchStartDate, context);
    }

    public Date getMatchEndDate() {
        return getDateFromPreferences(kMatchEndDate, context);
    }

    public String getHistoryMatchOrder() {
        return prefs.getString(kMatchOrder, "oldest_first");
    }

    /**
     * Gives true only when the stored order text is exactly "Newest First"; the default
     * "oldest_first", a null and any other text all give false.
     */
    public boolean sortOrderIsReverse() {
        String historyOrder = getHistoryMatchOrder();
        if (historyOrder == null) {
            historyOrder = "Oldest First";
        }
        return historyOrder.equals("Newest First");
    }

    public boolean hasRequestedNotifications() {
        return prefs.getBoolean(kHasRequestedNotifications, false);
    }
    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * following read already sees the new value.
     */
    public void setHasRequestedNotifications(boolean hasRequested) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(kHasRequestedNotifications, hasRequested);
        editor.apply();
    }

    /**
     * Whether kUid is present decides the branch. On first run a new key from push() becomes the
     * user id, and each team in the locally stored followed set is linked both ways, in the user's
     * teams map and in the team's followers map. The token is set to empty, and both notification
     * flags are set to true. On later runs the stored id is only reloaded.
     */
    public void setupOrMigrateUser() {
        if (!prefs.contains(kUid)) {
            Log.d(TAG, "need to transfer settings");
            // We don't have a uid yet, check if we need to create a fresh user
            userId = FirebaseConstants.dbRefUsers().push().getKey();
            Log.d(TAG, "userId: " + userId);
            // Stored locally before any remote write, so a repeated call takes the else branch
            // instead of creating a second user, even if the writes below fail.
            prefs.edit().putString(kUid, userId).apply();

            Set<String> teamsFollowed = getFollowedTeams();
            if (!teamsFollowed.isEmpty()) {
                for (String teamObjectId : teamsFollowed) {
                    Log.d(TAG, "setting refs for teamId: " + teamObjectId);
                    FirebaseConstants.dbRefUsers().child(userId).child(FirebaseConstants.TEAMS_FOLLOWED).child(teamObjectId).setValue(true);
                    FirebaseConstants.teamDbRef().child(teamObjectId).child(FirebaseConstants.FOLLOWERS).child(userId).setValue(true);
                }
            } else {
                Log.d(TAG, "setting teams followed to empty list");
                FirebaseConstants.dbRefUsers().child(userId).child(FirebaseConstants.TEAMS_FOLLOWED).setValue(new ArrayList<>());
            }
            // An empty string marks "no token", which getHasNotificationToken reports as false.
            FirebaseConstants.dbRefUsers().child(userId).child(FirebaseConstants.NOTIFICATION_TOKEN).setValue("");
            FirebaseConstants.dbRefUsers().child(userId).child(FirebaseConstants.SEND_MATCH_START_NOTIFICATION).setValue(true);
            FirebaseConstants.dbRefUsers().child(userId).child(FirebaseConstants.SEND_MATCH_END_NOTIFICATION).setValue(true);
        } else {
            // we have a settings, need to set up the right db References
            userId = prefs.getString(kUid, "");

            Log.d(TAG, "have userId: " + userId);
        }
    }

    public void setNotificationToken(String token) {
        FirebaseConstants.dbRefUsers().child(userId).child(FirebaseConstants.NOTIFICATION_TOKEN).setValue(token);
    }

    /**
     * Blanked rather than removed, so the token check reads an empty string and reports false.
     */
    public void removeNotificationToken() {
        FirebaseConstants.dbRefUsers().child(userId).child(FirebaseConstants.NOTIFICATION_TOKEN).setValue("");
    }

    /**
     * Reports false for a missing or empty token and true otherwise; on a failed read the callback
     * is never called.
     */
    public void getHasNotificationToken(HasNotificationToken hasNotificationToken) {
        FirebaseConstants.dbRefUsers().child(userId).child(FirebaseConstants.NOTIFICATION_TOKEN).get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        DataSnapshot dataSnapshot = task.getResult();
                        String notificationToken = dataSnapshot.getValue(String.class);

                        Log.d(TAG, "got notification token from firebase: " + notificationToken);
                        if (notificationToken == null) {
                            hasNotificationToken.hasNotificationToken(false);
                        } else {
                            // requireNonNull cannot throw here, because the null case is handled
                            // just above.
                            hasNotificationToken.hasNotificationToken(!Objects.requireNonNull(notificationToken).isEmpty());
                        }
                    }
                });
    }

    public void setSendMatchEndNotification(boolean sendMatchEndNotification) {
        FirebaseConstants.dbRefUsers().child(userId).child(FirebaseConstants.SEND_MATCH_END_NOTIFICATION).setValue(sendMatchEndNotification);
    }

    /**
     * The callback fires only on a successful read, so a caller waiting on it gets nothing after a
     * network or permission failure.
     */
    public void getSendMatchEndNotification(GetBooleanValue getBooleanValue) {
        FirebaseConstants.dbRefUsers().child(userId).child(FirebaseConstants.SEND_MATCH_END_NOTIFICATION).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                DataSnapshot snapshot = task.getResult();

                // a missing value counts as no notification
                boolean sendMatchEndNotification = false;
                if (Boolean.TRUE.equals(snapshot.getValue(Boolean.class))) {
                    sendMatchEndNotification = true;
                }
                getBooleanValue.getBooleanValue(sendMatchEndNotification);
            }
        });
    }

    public void setSendMatchStartNotification(boolean sendMatchStartNotification) {
        FirebaseConstants.dbRefUsers().child(userId).child(FirebaseConstants.SEND_MATCH_START_NOTIFICATION).setValue(sendMatchStartNotification);
    }

    /**
     * Same pattern as the match-end getter: true only for a stored boolean true, and no callback
     * on failure.
     */
    public void getSendMatchStartNotification(GetBooleanValue getBooleanValue) {
        FirebaseConstants.dbRefUsers().child(userId).child(FirebaseConstants.SEND_MATCH_START_NOTIFICATION).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                DataSnapshot snapshot = task.getResult();

                // a missing value counts as no notification
                boolean sendMatchStartNotification = false;
                if (Boolean.TRUE.equals(snapshot.getValue(Boolean.class))) {
                    sendMatchStartNotification = true;
                }
                getBooleanValue.getBooleanValue(sendMatchStartNotification);
            }
        });
    }

    /**
     * Replaces the whole stored set in the default preferences, so a caller adding one team must
     * pass the full new set.
     */
    public void updateFollowedTeams(Set<String> newTeams) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("TeamObjectIds", newTeams);
        editor.apply();
    }

    /**
     * Runs two separate transactions that are not atomic together: one adds each id as true to the
     * user's map, and one adds the user to each team's followers. Either can commit while the
     * other fails. Handlers may run more than once, so they rebuild from currentData each time.
     * Setting a key to true is idempotent, so following an already followed team changes nothing.
     */
    public void followTeams(Set<String> teamIds) {
        FirebaseConstants.dbRefUsers().child(userId).child(FirebaseConstants.TEAMS_FOLLOWED).runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                Log.d(TAG, "currentData: " + currentData);
                for (String teamId : teamIds) {
                    currentData.child(teamId).setValue(true);
                }
                Log.d(TAG, "returning data: " + currentData);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData) {

            }
        });
        // The transaction runs on the whole teams node, so each attempt sees every team's data and
        // writes the user under each listed team's followers.
        FirebaseConstants.teamDbRef().runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                Log.d(TAG, "currentData: " + currentData);
                for (String teamId : teamIds) {
                    currentData.child(teamId).child(FirebaseConstants.FOLLOWERS).child(userId).setValue(true);
                }
                Log.d(TAG, "returning data: " + currentData);
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData) {

            }
        });
    }

    /**
     * Mirror of followTeams: setting a child to null deletes it. Removing an id that is not
     * present leaves the data as it was, and the same non-atomic two-transaction caveat applies.
     */
    public void unfollowTeams(Set<String> teamIds) {
        FirebaseConstants.dbRefUsers().child(userId).child(FirebaseConstants.TEAMS_FOLLOWED).runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                Log.d(TAG, "currentData: " + currentData);

                for (String teamId : teamIds) {
                    currentData.child(teamId).setValue(null);
                }
                Log.d(TAG, "returning data: " + currentData);

                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData) {

            }
        });
        FirebaseConstants.teamDbRef().runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                Log.d(TAG, "currentData: " + currentData);
                for (String teamId : teamIds) {
                    currentData.child(teamId).child(FirebaseConstants.FOLLOWERS).child(userId).setValue(null);
                }
                Log.d(TAG, "returning data: " + currentData);

                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData) {

            }
        });
    }

    /**
     * Reads from a separately named preferences file rather than the default one, and returns an
     * empty set when nothing is stored. The set returned by SharedPreferences should not be
     * modified in place.
     */
    public Set<String> getFollowedTeams() {
        final String PREFS_KEY = "TakedownLivePrefs";
        final String kTeamObjectIds = "TeamObjectIds";

        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        Set<String> teamIds = sharedPrefs.getStringSet(kTeamObjectIds, new HashSet<>());
        Log.d(TAG, "teams followed are: " + teamIds);
        return teamIds;
    }

    public int getBottomNavigationPosition() {
        // Position 0, the first tab, is used until a position has been saved.
        return prefs.getInt(kSelectedNavigation, 0);
    }
    public void setBottomNavigationPosition(int newPosition) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(kSelectedNavigation, newPosition);
        editor.apply();
    }

    // Singleton accessor:
    //   SettingsService.getInstance(context).<non-static-method>
    private static volatile SettingsService instance;
    /**
     * Double-checked locking on a volatile field creates one instance. Only the first caller's
     * context is kept, and later arguments are ignored, so pass the application context to avoid
     * holding an Activity.
     */
    public static SettingsService getInstance(Context applicationContext) {
        if (instance == null) {
            synchronized (SettingsService.class) {
                if (instance == null) {
                    instance = new SettingsService(applicationContext);
                }
            }
        }
        return instance;
    }

    private SettingsService(Context applicationContext) {
        context = applicationContext;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public interface GetBooleanValue {
        void getBooleanValue(boolean value);
    }
    public interface HasNotificationToken {
        void hasNotificationToken(boolean hasToken);
    }
}
