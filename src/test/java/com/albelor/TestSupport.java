package com.albelor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.albelor.firebase.MatchesService;
import com.albelor.firebase.SettingsService;
import com.albelor.firebase.TeamsService;
import com.albelor.firebasedatamodel.TVMatch;
import com.albelor.takedownlive.R;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric keeps static fields between the tests of one JVM: this empties the database
 * stand-in and drops the process-wide singletons before each test.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void reset() throws Exception {
        // The database is emptied first; the singletons below are then cleared so the next
        // getInstance builds them against it.
        FirebaseDatabase.resetForTests();
        for (Class<?> singleton : new Class<?>[]{SettingsService.class, TeamsService.class,
                MatchesService.class, FirebaseAuth.class, FirebaseMessaging.class}) {
            // Each listed class must declare a static field named "instance", or getDeclaredField
            // throws and every test's setup fails.
            Field field = singleton.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Writes a value the way the scoring side would, then delivers the callbacks. */
    public static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        // Robolectric holds main-looper work until idled, so listeners and completions from this
        // write run only here.
        idle();
    }

    /** The value stored at a path, read once the pending callbacks have run. */
    public static Object read(String path) {
        Task<DataSnapshot> task = FirebaseDatabase.getInstance().getReference(path).get();
        idle();
        // getResult throws if the task has not completed, so the idle must come first.
        return task.getResult().getValue();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A team as live/teams/&lt;id&gt; holds it. */
    public static Map<String, Object> team(String name, String shortName, String state) {
        // teamColor is stored though TVTeam keeps no such field, as a stored team may carry extra
        // children.
        return Map.of("name", name, "shortName", shortName, "state", state, "teamColor", "rgb(200, 20, 40)");
    }

    /** The signed-in user's id. */
    public static String uid() {
        return SettingsService.getInstance(RuntimeEnvironment.getApplication()).userId;
    }

    /** Each row of a team list as shown: "Name (SHORT) State". */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so rows can be read even
            // when the list was never laid out.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.textTeamName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textTeamState)).getText());
        }
        return rows;
    }

    /** A match as the scoring side stores it: wrestler of team BRS wins 3-1, 125 lb, 1:15 riding time. */
    public static Map<String, Object> match(String event, long startedAt, String lastName) {
        // Copied into a HashMap because Map.of is immutable and tests remove or replace keys.
        Map<String, Object> m = new HashMap<>(Map.of("eventName", event, "startedAt", startedAt,
                "updatedAt", startedAt + 60, "weightClass", 125, "bracket", "Champ", "round", "Final",
                "wrestlerIsWinner", true, "ridingTimeAdvantage", 75));
        m.put("wrestler", Map.of("firstName", "John", "lastName", lastName, "teamName", "Bears",
                "teamShortName", "BRS", "teamScore", 3, "notation", "/T2/2"));
        m.put("opponent", Map.of("firstName", "Al", "lastName", "Opp", "teamName", "Cubs",
                "teamShortName", "CUB", "teamScore", 1, "notation", "//0"));
        return m;
    }

    /** The match as TVMatch.fromSnapshot reads it once stored under live/matches/completed/t1. */
    public static TVMatch tvMatch(String id, Map<String, Object> match) {
        String path = "live/matches/completed/t1/" + id;
        write(path, match);
        // Read back rather than built by hand so the snapshot holds what the database returns,
        // such as 125 as a number.
        Task<DataSnapshot> task = FirebaseDatabase.getInstance().getReference(path).get();
        idle();
        return TVMatch.fromSnapshot(task.getResult(), "t1");
    }
}
