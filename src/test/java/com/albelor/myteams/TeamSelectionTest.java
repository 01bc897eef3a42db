/*
 * Drives TeamSelectionActivity, where the user picks teams to follow: the list shows only teams
 * not yet followed, a search filters it by name or by state, checks stay with their teams across
 * filtering, and accepting writes each chosen follow on both the user and team side. It also
 * covers the offline message and how missing names and states are matched.
 */
package com.albelor.myteams;

import static com.albelor.TestSupport.idle;
import static com.albelor.TestSupport.read;
import static com.albelor.TestSupport.rows;
import static com.albelor.TestSupport.team;
import static com.albelor.TestSupport.uid;
import static com.albelor.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.albelor.TestSupport;
import com.albelor.firebasedatamodel.TVTeam;
import com.albelor.takedownlive.MainActivity;
import com.albelor.takedownlive.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TeamSelectionTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private static TeamSelectionActivity startSelection(Intent intent) {
        // The activity runs with the given intent, and idle delivers the first database answers
        // before the list is read.
        TeamSelectionActivity activity = Robolectric.buildActivity(TeamSelectionActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static TeamsListFragment fragment(TeamSelectionActivity activity) {
        return (TeamsListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void selectionListsUnfollowedTeamsFiltersKeepsChecksAndFollowsOnAccept() {
        write("live/teams/t1", team("Zeta", "ZET", "PA"));
        write("live/teams/t2", team("Gamma", "GAM", "CA"));
        write("live/teams/t3", team("Beta", "BET", "AL"));
        write("live/teams/t4", team("Alpha", "ALP", "OH"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        String uid = uid();
        // Following t1 before the selection opens keeps Zeta out of its list.
        write("live/users/" + uid + "/teamsFollowed/t1", true);

        main.findViewById(R.id.fab).performClick();
        // The intent started by the floating button is replayed into a new selection activity.
        TeamSelectionActivity selection = startSelection(shadowOf(main).getNextStartedActivity());
        ListView list = selection.findViewById(android.R.id.list);
        assertEquals(List.of("Alpha (ALP) OH", "Beta (BET) AL", "Gamma (GAM) CA"), rows(list));

        list.setItemChecked(0, true);
        SearchView search = ReflectionHelpers.getField(fragment(selection), "searchView");
        search.setQuery("AL", false);
        // With the team button in effect, "AL" matches Alpha's name regardless of case, while
        // Beta, whose state is AL, is left out.
        assertEquals(List.of("Alpha (ALP) OH"), rows(list));
        // Alpha, checked before filtering, is still checked in the filtered list.
        assertTrue(list.isItemChecked(0));
        selection.findViewById(R.id.state_radio_button).performClick();
        // The state button switches the same query to states, so only Beta (AL) remains.
        assertEquals(List.of("Beta (BET) AL"), rows(list));
        list.setItemChecked(0, true);
        search.setQuery("", false);
        assertEquals(List.of("Alpha (ALP) OH", "Beta (BET) AL", "Gamma (GAM) CA"), rows(list));
        // Clearing the query brings back all three with both checks kept, so checks follow the
        // teams and not their rows.
        assertEquals(2, list.getCheckedItemCount());

        shadowOf(selection).clickMenuItem(R.id.menu_accept);
        idle();
        assertTrue(selection.isFinishing());
        // t1 was already followed; t3 and t4 are added, and only the checked teams gain this user
        // as a follower.
        assertEquals(Map.of("t1", true, "t3", true, "t4", true), read("live/users/" + uid + "/teamsFollowed"));
        assertEquals(Map.of(uid, true), read("live/teams/t3/followers"));
        assertEquals(Map.of(uid, true), read("live/teams/t4/followers"));
        assertNull(read("live/teams/t2/followers"));
    }

    @Test
    public void teamUncheckedAfterAFilterIsNotFollowedAndAnEmptiedListShowsNoTeams() {
        write("live/teams/t3", team("Beta", "BET", "AL"));
        write("live/teams/t4", team("Alpha", "ALP", "OH"));
        Robolectric.buildActivity(MainActivity.class).setup();
        TeamSelectionActivity selection = startSelection(new Intent());
        ListView list = selection.findViewById(android.R.id.list);
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        SearchView search = ReflectionHelpers.getField(fragment(selection), "searchView");
        search.setQuery("AL", false);
        search.setQuery("", false);
        // After the filter round trip row 0 is again Alpha (t4), and unchecking it here has to
        // stick.
        list.setItemChecked(0, false);
        shadowOf(selection).clickMenuItem(R.id.menu_accept);
        idle();
        // Only Beta (t3) stayed checked, so it alone is followed.
        assertEquals(Map.of("t3", true), read("live/users/" + uid() + "/teamsFollowed"));

        TeamSelectionActivity again = startSelection(new Intent());
        write("live/teams", null);
        // Deleting every team while a selection is open empties its list.
        assertEquals(List.of(), rows(again.findViewById(android.R.id.list)));
    }

    @Test
    public void searchIntentAfterRecreationIsTaken() {
        ActivityController<TeamSelectionActivity> controller =
                Robolectric.buildActivity(TeamSelectionActivity.class, new Intent()).setup();
        // The search intent arrives after recreation, and the test only checks that the fragment
        // is still found in the container.
        controller.recreate();
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Al"));
        assertNotNull(fragment(controller.get()));
    }

    @Test
    public void withoutNetworkEmptyTextSaysSoAndAnAlertWarns() {
        // With no active network the activity treats itself as offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        // The database stand-in answers offline too, and its empty team list shows the no-match text;
        // each resume sets the offline text again.
        ActivityController<TeamSelectionActivity> controller =
                Robolectric.buildActivity(TeamSelectionActivity.class).setup().pause().resume();
        TeamSelectionActivity selection = controller.get();
        assertEquals(selection.getString(R.string.no_internet_connection),
                selection.<TextView>findViewById(android.R.id.empty).getText().toString());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("There is no internet connection. The list of teams may be incomplete.",
                shadowOf(alert).getMessage().toString());
    }

    @Test
    public void filterMatchesTheCheckedFieldWithQuestionMarkForMissingValues() {
        TeamSelectionActivity selection = startSelection(new Intent());
        // The filter is reached directly so that teams with a missing name or state can be fed
        // into its source list without the database.
        TeamsListFragment.TeamsFilter filter = fragment(selection).mTeamsFilter;
        for (String[] nameAndState : new String[][]{{null, "OH"}, {"Ohio Valley", null}, {"Erie", "PA"}}) {
            TVTeam team = new TVTeam();
            team.setName(nameAndState[0]);
            team.setState(nameAndState[1]);
            filter.originalList.add(team);
        }
        ListView list = selection.findViewById(android.R.id.list);
        List<List<String>> names = new ArrayList<>();
        // Each button is tried with both queries, "?" and "oH", the second checking that case is
        // ignored.
        for (int button : new int[]{R.id.team_radio_button, R.id.state_radio_button}) {
            selection.findViewById(button).performClick();
            for (String query : new String[]{"?", "oH"}) {
                filter.filter(query);
                List<String> kept = new ArrayList<>();
                for (int i = 0; i < list.getCount(); i++) {
                    // The name identifies each kept team, null for the one without a name.
                    kept.add(((TVTeam) list.getItemAtPosition(i)).getName());
                }
                names.add(kept);
            }
        }
        List<String> noName = new ArrayList<>();
        // List.of rejects null, so the expected single-null list is built by hand.
        noName.add(null);
        // By name, "?" keeps the nameless team and "oH" keeps Ohio Valley; by state, "?" keeps
        // Ohio Valley, which has no state, and "oH" keeps the nameless team from OH; Erie, PA
        // never matches.
        assertEquals(List.of(noName, List.of("Ohio Valley"), List.of("Ohio Valley"), noName), names);
    }
}
