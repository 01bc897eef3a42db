/*
 * Checks the Scores page of MainActivity from end to end. A new user follows two teams, completed
 * and in-progress matches are written to the test database, and the page's RecyclerView is read
 * row by row. The static helpers are shared with the other score tests; they start the app, bind
 * every adapter position, and pull text out of bound or laid-out rows. Writes made after the page
 * opens are expected to update the list live, including a five-second delay before finished
 * matches move into their team sections.
 */
package com.albelor.scores;

import static com.albelor.TestSupport.idle;
import static com.albelor.TestSupport.match;
import static com.albelor.TestSupport.team;
import static com.albelor.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albelor.TestSupport;
import com.albelor.firebase.SettingsService;
import com.albelor.takedownlive.MainActivity;
import com.albelor.takedownlive.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScoresPageTest {
    /** 1 a.m. today, in seconds. */
    static final long TODAY = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond() + 3600;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Starts the app as a new user following Cubs (t1) and Bears (t2) and opens the Scores page. */
    static RecyclerView openScores() {
        // setup() brings the activity to resumed, and idle() lets its start-up work finish before
        // any data is written.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        write("live/teams/t1", team("Cubs", "CUB", "IL"));
        write("live/teams/t2", team("Bears", "BRS", "IL"));
        // The user id comes from SettingsService, so the follow list is written under the id the
        // app itself uses.
        String uid = SettingsService.getInstance(activity).userId;
        write("live/users/" + uid + "/teamsFollowed", Map.of("t1", true, "t2", true));
        activity.<BottomNavigationView>findViewById(R.id.bottom_navigation).setSelectedItemId(R.id.scores_nav);
        idle();
        // f1 is the tag the scores fragment carries; requireView throws if the fragment has no
        // view yet.
        return (RecyclerView) activity.getSupportFragmentManager().findFragmentByTag("f1").requireView();
    }

    /** Every row of the list, made and bound by its adapter. */
    static List<View> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets a new holder that is bound directly, so off-screen rows are
            // included; these views are never attached to the list, unlike those shownRow finds.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** Each row's view with this id (or the row) as its first text; "-" for a row without text. */
    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            View view = row.findViewById(id);
            // With View.NO_ID, findViewById returns null, so passing it reads each row's first
            // text; a row with no TextView at all gives -.
            String text = firstText(view != null ? view : row);
            texts.add(text == null ? "-" : text);
        }
        return texts;
    }

    static String firstText(View view) {
        // Searches depth first. A TextView answers even when its text is empty, so an empty first
        // view gives an empty string, not null.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = firstText(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /** Taps the team headers (collapsed sections) to expand them. */
    static void expandAll(RecyclerView list) {
        for (View row : rows(list)) {
            // Only team headers contain listTitle. Each click toggles a header, so calling this on
            // an open header closes it.
            if (row.findViewById(R.id.listTitle) != null) {
                row.performClick();
            }
        }
    }

    @Test
    public void showsLiveMatchesAndEachTeamsMatchesOfToday() {
        write("live/matches/completed/t1/c1", match("Open", TODAY + 10, "Adams"));
        write("live/matches/completed/t1/c2", match("Open", TODAY + 20, "Baker"));
        write("live/matches/completed/t1/c3", match("County", TODAY + 30, "Cole"));
        write("live/matches/completed/t1/old", match("Open", TODAY - 2 * 86400, "Old"));
        RecyclerView list = openScores();
        // Until expanded, only the headers show: Bears sorts before Cubs, and the match from two
        // days back adds nothing.
        assertEquals(List.of("In Progress", "No matches in progress.", "Completed Today", "  Bears", "  Cubs"),
                texts(list, View.NO_ID));
        View cubs = rows(list).get(4);
        // Index 4 is the Cubs header, and its background is checked against the expected red.
        assertEquals(Color.rgb(200, 20, 40), ((ColorDrawable) cubs.findViewById(R.id.listTitle).getBackground()).getColor());

        Map<String, Object> live = match("Dual", TODAY, "Dean");
        write("live/matches/inprogress/t2/i1", live);
        // The in-progress match takes index 1 in place of the placeholder; rewriting it with a
        // level adds that level to the event line.
        assertEquals("BRS @ Dual", texts(list, View.NO_ID).get(1));
        live.put("competitionLevel", "JV");
        write("live/matches/inprogress/t2/i1", live);
        assertEquals("BRS @ Dual JV", texts(list, View.NO_ID).get(1));
        // Fails unless the updated row is laid out among the list's children.
        shownRow(list, "BRS @ Dual JV");
        // Writing null removes the match and brings the placeholder back.
        write("live/matches/inprogress/t2/i1", null);
        assertEquals("No matches in progress.", texts(list, View.NO_ID).get(1));

        expandAll(list);
        // Bears has no matches today, so it gets a placeholder and its History row. Cubs puts
        // County before Open, with a textless separator row between the groups.
        assertEquals(List.of("In Progress", "No matches in progress.", "Completed Today", "  Bears",
                "No completed matches.", "History", "  Cubs", "BRS @ County", "-", "BRS @ Open", "BRS @ Open",
                "History"), texts(list, View.NO_ID));
        // Under the default oldest-first order, the earlier Open match comes first.
        assertEquals(List.of("\u2713Cole, J.", "-", "\u2713Adams, J.", "\u2713Baker, J."),
                texts(list, R.id.wrestler_name).subList(7, 11));

        // Once match_order is Newest First, the two Open matches swap places while County stays
        // first; expandAll runs again before the rows are read.
        PreferenceManager.getDefaultSharedPreferences(list.getContext()).edit().putString("match_order", "Newest First").commit();
        idle();
        expandAll(list);
        assertEquals(List.of("\u2713Cole, J.", "-", "\u2713Baker, J.", "\u2713Adams, J."),
                texts(list, R.id.wrestler_name).subList(7, 11));
    }

    @Test
    public void matchMovedToAnotherEventLeavesNoSeparatorBehind() {
        write("live/matches/completed/t1/c1", match("Open", TODAY, "Adams"));
        write("live/matches/completed/t1/c2", match("County", TODAY, "Baker"));
        RecyclerView list = openScores();
        expandAll(list);
        // Rewriting c2 under Open moves it into the Open group. The County group and its separator
        // are gone, leaving the header, two Open rows and History.
        write("live/matches/completed/t1/c2", match("Open", TODAY, "Baker"));
        assertEquals(List.of("  Cubs", "BRS @ Open", "BRS @ Open", "History"), texts(list, View.NO_ID).subList(6, 10));
    }

    /** The laid-out row of the list whose first text is this one. */
    static View shownRow(RecyclerView list, String text) {
        // Idling the main looper for 100 ms lets the RecyclerView lay out pending changes before
        // its attached children are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(firstText(list.getChildAt(i)))) {
                return list.getChildAt(i);
            }
        }
        // Only laid-out children count, so a row that is off screen or not yet laid out fails
        // here.
        throw new AssertionError(text + " is not shown");
    }

    static int arrow(RecyclerView list, String team) {
        ImageView arrow = shownRow(list, team).findViewById(R.id.imageExpandableArrow);
        // The shadow records which resource id the drawable was created from, and that id is
        // compared with the arrow drawables.
        return shadowOf(arrow.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tappedTeamHeaderPointsItsArrowUpWhileOpen() {
        write("live/matches/completed/t1/c1", match("Open", TODAY, "Adams"));
        RecyclerView list = openScores();
        // Opening Cubs turns its arrow up, while Bears, never tapped, keeps pointing down.
        shownRow(list, "  Cubs").performClick();
        assertEquals(R.drawable.arrow_up, arrow(list, "  Cubs"));
        shownRow(list, "BRS @ Open");
        assertEquals(R.drawable.arrow_down, arrow(list, "  Bears"));
        shownRow(list, "  Cubs").performClick();
        assertEquals(R.drawable.arrow_down, arrow(list, "  Cubs"));
        // After Cubs closes, only the five top-level rows remain laid out.
        assertEquals(5, list.getChildCount());
    }

    @Test
    public void finishedMatchMovesIntoItsTeamSectionAfterFiveSeconds() {
        write("live/matches/completed/t1/c1", match("County", TODAY, "Adams"));
        write("live/matches/completed/t1/c2", match("Open", TODAY, "Baker"));
        write("live/matches/inprogress/t1/i1", match("Dual", TODAY, "Cole"));
        RecyclerView list = openScores();
        expandAll(list);
        // The in-progress match is deleted and rewritten as completed, along with two more
        // completed matches; at first all three show under In Progress with check marks.
        write("live/matches/inprogress/t1/i1", null);
        write("live/matches/completed/t1/i1", match("Dual", TODAY, "Cole"));
        write("live/matches/completed/t1/i2", match("Open", TODAY, "Dean"));
        write("live/matches/completed/t2/i3", match("Alpha", TODAY, "Eve"));
        assertEquals(List.of("In Progress", "\u2713Cole, J.", "\u2713Dean, J.", "\u2713Eve, J.", "Completed Today",
                "  Bears", "No completed matches."), texts(list, R.id.wrestler_name).subList(0, 7));

        // Five seconds on the main looper is the delay after which the finished matches move to
        // their team sections and In Progress shows its placeholder again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("In Progress", "No matches in progress.", "Completed Today", "  Bears", "BRS @ Alpha",
                "History", "  Cubs", "BRS @ County", "-", "BRS @ Dual", "-", "BRS @ Open", "BRS @ Open", "History"),
                texts(list, View.NO_ID));
        // Index 11 is the first of the two Open rows, which holds the match that was there before
        // the update.
        assertEquals("\u2713Baker, J.", texts(list, R.id.wrestler_name).get(11));

        // Deleting completed matches updates the list at once, with no delay: County and its
        // separator leave Cubs, and Bears falls back to its placeholder.
        write("live/matches/completed/t1/c1", null);
        write("live/matches/completed/t2/i3", null);
        assertEquals(List.of("  Bears", "No completed matches.", "History", "  Cubs", "BRS @ Dual", "-", "BRS @ Open",
                "BRS @ Open", "History"), texts(list, View.NO_ID).subList(3, 12));
    }
}
