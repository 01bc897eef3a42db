/*
 * Drives the My Teams list shown by MainActivity against the database: the list follows live
 * changes to teams and to the user's followed set, action mode deletes checked teams on both the
 * user and team side, team ids kept in shared preferences are migrated on first start only, and
 * logos come from storage with a fallback image. Each test starts from four teams, two of them
 * named Alpha, and compares rows as "Name (SHORT) State".
 */
package com.albelor.myteams;

import static com.albelor.TestSupport.idle;
import static com.albelor.TestSupport.read;
import static com.albelor.TestSupport.rows;
import static com.albelor.TestSupport.team;
import static com.albelor.TestSupport.uid;
import static com.albelor.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ActionMode;
import android.widget.ImageView;
import android.widget.ListView;

import com.albelor.TestSupport;
import com.albelor.firebasedatamodel.TVTeam;
import com.albelor.takedownlive.MainActivity;
import com.albelor.takedownlive.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MyTeamsTest {

    @Rule
    public TemporaryFolder bucket = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        write("live/teams/t1", team("Zeta", "ZET", "PA"));
        write("live/teams/t2", team("Alpha", "ALP", "OH"));
        // Two teams share the name Alpha, so their states, MI before OH, decide their order.
        write("live/teams/t3", team("Alpha", "ALA", "MI"));
        write("live/teams/t4", team("Beta", "BET", "CA"));
    }

    private static ListView startMyTeams() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity.findViewById(android.R.id.list);
    }

    @Test
    public void myTeamsListsFollowedTeamsSortedAndFollowsChanges() {
        ListView list = startMyTeams();
        String followed = "live/users/" + uid() + "/teamsFollowed";
        write(followed, Map.of("t1", true, "t2", true, "t3", true));
        // t4 is not followed, and the rows come sorted by name, then state.
        assertEquals(List.of("Alpha (ALA) MI", "Alpha (ALP) OH", "Zeta (ZET) PA"), rows(list));

        write("live/teams/t1/name", "Aardvark");
        write(followed + "/t4", true);
        write(followed + "/t2", null);
        // Renaming t1 moves it to the top, and adding t4 and dropping t2 show up without
        // restarting the activity.
        assertEquals(List.of("Aardvark (ZET) PA", "Alpha (ALA) MI", "Beta (BET) CA"), rows(list));
    }

    @Test
    public void deleteInActionModeUnfollowsCheckedTeamsOnBothSides() {
        ListView list = startMyTeams();
        String uid = uid();
        for (String id : List.of("t1", "t2", "t3")) {
            write("live/users/" + uid + "/teamsFollowed/" + id, true);
            write("live/teams/" + id + "/followers/" + uid, true);
        }
        list.setItemChecked(0, true);
        // In sorted order row 0 is t3 (Alpha, MI) and row 2 is t1 (Zeta), leaving t2 unchecked.
        list.setItemChecked(2, true);
        // The choice action mode is a private field of ListView, so reflection reaches it.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertEquals("2 selected", mode.getTitle().toString());

        mode.getMenu().performIdentifierAction(R.id.item_delete, 0);
        idle();
        assertEquals(Map.of("t2", true), read("live/users/" + uid + "/teamsFollowed"));
        assertNull(read("live/teams/t1/followers"));
        assertNull(read("live/teams/t3/followers"));
        // Only the checked teams lose their followers node; t2 keeps this user as a follower.
        assertEquals(Map.of(uid, true), read("live/teams/t2/followers"));
        assertEquals(List.of("Alpha (ALP) OH"), rows(list));
        // The list drops the deleted rows and clears its checks.
        assertEquals(0, list.getCheckedItemCount());
    }

    @Test
    public void firstStartMigratesKeptTeamsAndLaterStartWritesNothing() throws Exception {
        // Ids under TeamObjectIds in the TakedownLivePrefs file are the teams to migrate on first
        // start.
        RuntimeEnvironment.getApplication().getSharedPreferences("TakedownLivePrefs", Context.MODE_PRIVATE)
                .edit().putStringSet("TeamObjectIds", Set.of("t1", "t2")).commit();
        ListView list = startMyTeams();
        String uid = uid();
        assertEquals(Map.of("t1", true, "t2", true), read("live/users/" + uid + "/teamsFollowed"));
        assertEquals(Map.of(uid, true), read("live/teams/t1/followers"));
        assertEquals(Map.of(uid, true), read("live/teams/t2/followers"));
        // Migration writes both teamsFollowed and each team's followers, and the list shows the
        // migrated teams in name order.
        assertEquals(List.of("Alpha (ALP) OH", "Zeta (ZET) PA"), rows(list));

        TestSupport.reset(); // a new process: empty database, no signed-in user
        startMyTeams();
        // The user id is the same after the singletons are dropped, so it is kept outside them.
        assertEquals(uid, uid());
        // With the database emptied, nothing under live proves the later start neither migrates
        // again nor writes anything else.
        assertNull(read("live"));
    }

    @Test
    public void teamLogoShowsFromTheStorageBucketElseNoLogo() throws Exception {
        File logos = new File(bucket.getRoot(), "Takedown LIVE Logos");
        logos.mkdirs();
        // Any image will do as zeta.png; the test only checks whether a real logo or the no-logo
        // drawable ends up in each row.
        Files.copy(Paths.get("src/main/res/drawable/arrow_up.png"), logos.toPath().resolve("zeta.png"));
        // Points Firebase Storage at the temporary folder for this test.
        System.setProperty("firebase.storage.bucket", bucket.getRoot().getPath());
        write("live/teams/t1/logo", "zeta.png");
        write("live/teams/t4/logo", "missing.png");
        ListView list = startMyTeams();
        write("live/users/" + uid() + "/teamsFollowed", Map.of("t1", true, "t2", true, "t4", true));
        List<Boolean> noLogo = new ArrayList<>();
        // Up to 200 waits of 20 ms, about four seconds, until all three visible rows have a
        // drawable; each pass recounts from scratch, so only the last pass counts.
        for (int wait = 0; wait < 200 && noLogo.size() < 3; wait++) {
            Thread.sleep(20); // Glide loads on its own threads
            idle();
            noLogo.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                Drawable logo = list.getChildAt(i).<ImageView>findViewById(R.id.imageTeamLogo).getDrawable();
                if (logo != null) {
                    noLogo.add(shadowOf(logo).getCreatedFromResId() == R.drawable.nologo);
                }
            }
        }
        // Cleared before the assertion, so a failure cannot leave the property set for later tests
        // in the same JVM.
        System.clearProperty("firebase.storage.bucket");
        // Alpha has no logo field and Beta names a file that is not in the bucket, so both show
        // nologo; only Zeta shows a real image.
        assertEquals(List.of(true, true, false), noLogo); // Alpha, Beta, Zeta
    }

    private static TVTeam tvTeam(String name, String state) {
        TVTeam team = new TVTeam();
        team.setName(name);
        team.setState(state);
        return team;
    }

    @Test
    public void adaptersSortByNameThenStateIgnoringCase() {
        Context context = RuntimeEnvironment.getApplication();
        List<TVTeam> teams = List.of(tvTeam("beta", "oh"), tvTeam("Alpha", "PA"), tvTeam("Beta", "AL"),
                tvTeam("alpha", "mi"));
        List<TVTeam> mine = new ArrayList<>(teams);
        new MyTeamsAdapter(new ArrayList<>(), context).sort(mine);
        List<TVTeam> all = new ArrayList<>(teams);
        // TeamsListAdapter is an inner class, so it needs a fragment instance to be built.
        new TeamsListFragment().new TeamsListAdapter(context, new ArrayList<>()).sort(all);
        for (List<TVTeam> sorted : List.of(mine, all)) {
            // Names tie ignoring case, so state decides within each pair: alpha/mi before Alpha/PA
            // and Beta/AL before beta/oh, giving indices 3, 1, 2, 0; TVTeam has no equals, so
            // these must be the same objects.
            assertEquals(List.of(teams.get(3), teams.get(1), teams.get(2), teams.get(0)), sorted);
        }
    }
}
