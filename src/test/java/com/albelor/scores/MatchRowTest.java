/*
 * Checks how one match row and its score notation render. Matches built by TestSupport are wrapped
 * in TVMatch objects and bound through MatchViewHolder into an inflated fragment_match layout, and
 * the visible texts, colours and visibility are compared with expected strings. One test instead
 * opens the full Scores page to reach a live row. Another drives NotationView directly and records
 * what it draws on a Canvas.
 */
package com.albelor.scores;

import static com.albelor.TestSupport.match;
import static com.albelor.TestSupport.tvMatch;
import static com.albelor.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.albelor.TestSupport;
import com.albelor.firebasedatamodel.TVMatch;
import com.albelor.takedownlive.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MatchRowTest {
    /**
     * The seven text views whose texts the live-row test compares, in this order, joined by "|".
     */
    private static final int[] FIELDS = {R.id.event_name, R.id.weight_class, R.id.bracket, R.id.wrestler_name,
            R.id.opponent_name, R.id.opponent_team_name, R.id.riding_time};
    private Activity activity;
    private View row;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // setup() takes the activity through create, start and resume so its context can inflate
        // the row; a null parent gives a detached row that every bind in a test reuses.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        row = LayoutInflater.from(activity).inflate(R.layout.fragment_match, null);
    }

    /** The row's texts, joined by "|". */
    private static String shown(View row, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            // Casts without checking, so every id passed must name a TextView in the row, or this
            // throws.
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return String.join("|", texts);
    }

    /** Binds the stored match, completed or not, to the row and returns its names and riding time. */
    private String bind(Map<String, Object> stored, boolean completed) {
        TVMatch match = tvMatch("m1", stored);
        // Each call makes a new holder over the same row, so each bind overwrites the texts left
        // by the previous one.
        match.setIsCompleted(completed);
        new MatchViewHolder(row).updateMatchView(match, activity);
        return shown(row, R.id.wrestler_name, R.id.opponent_name, R.id.riding_time);
    }

    @Test
    public void liveRowOnScoresPageShowsTheMatch() {
        Map<String, Object> m = match("Open", ScoresPageTest.TODAY, "Adams");
        m.put("competitionLevel", "Varsity");
        m.put("youTubeVideoId", "abc123");
        write("live/matches/inprogress/t1/i1", m);
        // Index 1 is the row under the In Progress header, which the live match takes in place of
        // the placeholder.
        View live = ScoresPageTest.rows(ScoresPageTest.openScores()).get(1);

        assertEquals("BRS @ Open Varsity|125|Champ Final|Adams, J.|Opp, A.|Cubs|1:15", shown(live, FIELDS));
        // The date line is expected to read TODAY plus 60 seconds, formatted with the device's
        // date and time formats and joined by a comma.
        Date updated = new Date((ScoresPageTest.TODAY + 60) * 1000);
        assertEquals(DateFormat.getDateFormat(activity).format(updated) + ", "
                + DateFormat.getTimeFormat(activity).format(updated), shown(live, R.id.date));
        assertEquals(View.VISIBLE, live.findViewById(R.id.notation_view).getVisibility());
        // Tapping the video icon should start a view activity for the match's video id; the shadow
        // application captures it instead of launching it.
        live.findViewById(R.id.imageYouTube).performClick();
        assertEquals("https://www.youtube.com/watch?v=abc123",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void dualMeetCheckMarkAndRidingTimeBranches() {
        Map<String, Object> m = match("Open", 1_700_000_000L, "Adams");
        // In a completed match that the tracked wrestler wins, the check mark goes before that
        // name, and the positive riding time advantage is drawn in green.
        assertEquals("\u2713Adams, J.|Opp, A.|1:15", bind(m, true));
        assertEquals(Color.rgb(15, 103, 53), ((TextView) row.findViewById(R.id.riding_time)).getCurrentTextColor());

        m.put("wrestlerIsWinner", false);
        // -125 seconds is shown by its magnitude, 2 minutes 5 seconds, so 2:05, and the negative
        // sign turns the colour red.
        m.put("ridingTimeAdvantage", -125);
        // A dual meet with weight class 0 turns the event line into the two team scores and the
        // weight into ---, and blanks the bracket and opponent team.
        m.put("eventType", "dual");
        m.put("weightClass", 0);
        assertEquals("Adams, J.|\u2713Opp, A.|2:05", bind(m, true));
        assertEquals(Color.rgb(200, 20, 40), ((TextView) row.findViewById(R.id.riding_time)).getCurrentTextColor());
        assertEquals("BRS(3) v. Cubs(1)|---||", shown(row, R.id.event_name, R.id.weight_class, R.id.bracket,
                R.id.opponent_team_name));

        // A double forfeit with zero riding time blanks the riding time to a single space and
        // hides the notation; binding again as not completed keeps the same blank text.
        m.put("isDoubleForfeit", true);
        m.put("ridingTimeAdvantage", 0);
        assertEquals("Adams, J.|Opp, A.| ", bind(m, true));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.notation_view).getVisibility());
        m.put("isDoubleForfeit", false);
        assertEquals("Adams, J.|Opp, A.| ", bind(m, false));
    }

    @Test
    public void notationGrowsWithPeriodsAndShowsErrorForUnequalSides() {
        Map<String, Object> m = match("Open", 1_700_000_000L, "Adams");
        NotationView view = new NotationView(activity);
        view.setMatch(tvMatch("m1", m));
        // measure(0, 0) passes UNSPECIFIED on both axes, so the width is the view's own wanted
        // size: one period for the default match, wider once the notations hold more fields.
        view.measure(0, 0);
        int onePeriod = view.getMeasuredWidth();
        // Both notations split into six slash-separated fields, so the two sides line up.
        m.put("wrestler", Map.of("lastName", "Adams", "notation", "/T2/2/2/E1/3"));
        m.put("opponent", Map.of("lastName", "Opp", "notation", "//0/0/R2/2"));
        view.setMatch(tvMatch("m1", m));
        view.measure(0, 0);
        assertTrue(view.getMeasuredWidth() > onePeriod);

        List<String> drawn = new ArrayList<>();
        // Canvas subclass that records only drawText calls, in draw order, so the test can compare
        // the labels without looking at pixels.
        Canvas canvas = new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        };
        view.draw(canvas);
        // Labels and entries come in draw order, and empty fields are still drawn, as empty
        // strings.
        assertEquals(List.of("1st", "T2", "", "2", "0", "2nd", "", "2", "0", "E1", "R2", "3", "2"), drawn);
        drawn.clear();
        // Nine fields against the wrestler's six: the view draws only Error.
        m.put("opponent", Map.of("lastName", "Opp", "notation", "//0/0/R2/2/x/y/1"));
        view.setMatch(tvMatch("m1", m));
        view.draw(canvas);
        assertEquals(List.of("Error"), drawn);
        drawn.clear();
        // Fewer fields than the other side also draws only Error.
        m.put("opponent", Map.of("lastName", "Opp", "notation", "//0"));
        view.setMatch(tvMatch("m1", m));
        view.draw(canvas);
        assertEquals(List.of("Error"), drawn);
    }

    @Test
    public void placeholderMatchShowsItsLabel() {
        // The id fake marks a placeholder match: whatever the stored data, its row shows only the
        // label text and an empty bracket.
        new MatchViewHolder(row).updateMatchView(tvMatch("fake", match("Open", 1_700_000_000L, "Adams")), activity);
        assertEquals("(no completed matches)|", shown(row, R.id.event_name, R.id.bracket));
    }
}
