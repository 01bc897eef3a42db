/*
 * Checks the per-team score history screen. Saved preferences pick the time range and sort order,
 * and completed matches are written to the test database. The screen is reached either from the
 * History row on the Scores page or from a hand-built intent. The assertions read the header
 * texts, the rows of the list adapter and the empty-state text.
 */
package com.albelor.scores;

import static com.albelor.TestSupport.idle;
import static com.albelor.TestSupport.match;
import static com.albelor.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albelor.TestSupport;
import com.albelor.takedownlive.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScoreHistoryTest {
    /**
     * One day in seconds, to match the epoch-second times used with match().
     */
    private static final long DAY = 86400;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Takes key, value pairs, and an odd count would read past the end and throw. commit() writes
     * synchronously, so the screen opened next sees the values.
     */
    private static void settings(String... keysAndValues) {
        var editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        editor.commit();
    }

    private static String text(ScoreHistoryActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void historyButtonListsTheTeamsMatchesInRangeAndOrder() {
        settings("match_time", "Last Week", "match_order", "Newest First");
        long today = ScoresPageTest.TODAY;
        // All times are relative to TODAY. Four t1 matches fall within the last week, one t1 match
        // twenty days old should be dropped by the range, and one t2 match should be dropped by
        // the team filter.
        write("live/matches/completed/t1/c1", match("Open", today - DAY, "Adams"));
        write("live/matches/completed/t1/c2", match("County", today - 3 * DAY, "Baker"));
        write("live/matches/completed/t1/c3", match("County", today - 2 * DAY, "Cole"));
        Map<String, Object> dual = match("County", today - 4 * DAY, "Dean");
        dual.put("eventType", "dual");
        write("live/matches/completed/t1/c4", dual);
        write("live/matches/completed/t1/c5", match("Open", today - 20 * DAY, "Old"));
        write("live/matches/completed/t2/c6", match("Open", today - DAY, "Other"));
        RecyclerView list = ScoresPageTest.openScores();
        ScoresPageTest.expandAll(list);
        List<View> rows = ScoresPageTest.rows(list);
        // After expanding, the last row is the History row for Cubs. Its click starts
        // ScoreHistoryActivity, and the intent is captured rather than launched, then replayed
        // into buildActivity.
        rows.get(rows.size() - 1).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        ScoreHistoryActivity history = Robolectric.buildActivity(ScoreHistoryActivity.class, intent).setup().get();
        // The list is read only after idle() has run the pending work, so the query has answered.
        idle();
        assertEquals("Cubs|Last Week", text(history, R.id.team_name) + "|" + text(history, R.id.query_length));
        ListView matches = history.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < matches.getAdapter().getCount(); i++) {
            View row = matches.getAdapter().getView(i, null, matches);
            // A row without wrestler_name is recorded as -; the expected list has one such row
            // between the County group and the Open match.
            names.add(row.findViewById(R.id.wrestler_name) == null ? "-" : ScoresPageTest.firstText(row.findViewById(R.id.wrestler_name)));
        }
        assertEquals(List.of("\u2713Dean, J.", "\u2713Cole, J.", "\u2713Baker, J.", "-", "\u2713Adams, J."), names);
    }

    @Test
    public void customRangeShowsItsDatesAndNoMatchesTextOnceAnswered() {
        // The stored dates are read day first, as the expected range built with zero-based month 2
        // shows.
        settings("match_time", "Custom", "match_start_date", "1/3/2024", "match_end_date", "7/3/2024");
        // This match falls one day after the custom end, so no match is in range.
        write("live/matches/completed/t1/c1", match("Open", new GregorianCalendar(2024, 2, 8).getTimeInMillis() / 1000, "Late"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScoreHistoryActivity.class)
                .putExtra("team_id", "t1").putExtra("team_name", "Cubs");
        ActivityController<ScoreHistoryActivity> controller = Robolectric.buildActivity(ScoreHistoryActivity.class, intent).create().start();
        ScoreHistoryActivity history = controller.get();
        // Before resume the query has not answered, so the empty view stays blank instead of
        // showing the no-matches message.
        assertEquals("", text(history, android.R.id.empty));

        controller.resume().visible();
        idle();
        DateFormat format = DateFormat.getDateInstance();
        assertEquals(format.format(new GregorianCalendar(2024, 2, 1).getTime()) + " - "
                + format.format(new GregorianCalendar(2024, 2, 7).getTime()), text(history, R.id.query_length));
        assertEquals(0, history.<ListView>findViewById(android.R.id.list).getAdapter().getCount());
        assertEquals("No matches to display for this timeframe", text(history, android.R.id.empty));
        assertEquals(View.VISIBLE, history.findViewById(android.R.id.empty).getVisibility());

        // recreate() rebuilds the activity from the same intent, so the team name and the
        // no-matches text come back after idling.
        controller.recreate();
        idle();
        assertEquals("Cubs", text(controller.get(), R.id.team_name));
        assertEquals("No matches to display for this timeframe", text(controller.get(), android.R.id.empty));
    }
}
