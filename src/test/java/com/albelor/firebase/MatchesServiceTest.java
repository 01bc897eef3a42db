/*
 * Checks how stored match nodes become TVMatch values: a node missing either side reads as null,
 * and a one-time fetch of a team's completed matches keeps only that team's matches inside the
 * date range, ordered by event.
 */
package com.albelor.firebase;

import static com.albelor.TestSupport.idle;
import static com.albelor.TestSupport.match;
import static com.albelor.TestSupport.tvMatch;
import static com.albelor.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.albelor.TestSupport;
import com.albelor.firebasedatamodel.TVMatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class MatchesServiceTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void matchWithoutWrestlerOrOpponentReadsAsNull() {
        Map<String, Object> m = match("Open", 1000, "Adams");
        m.remove("wrestler");
        assertNull(tvMatch("m1", m));
        // Both cases reuse the id m1, so the second write replaces the first node.
        m = match("Open", 1000, "Adams");
        m.remove("opponent");
        assertNull(tvMatch("m1", m));
    }

    @Test
    public void completedMatchesInRangeComeSortedWithNullBetweenEvents() {
        write("live/matches/completed/t1/a", match("Open", 1001, "Adams"));
        write("live/matches/completed/t1/b", match("County", 1500, "Baker"));
        write("live/matches/completed/t1/c", match("Open", 1100, "Cole"));
        Map<String, Object> noOpponent = match("Open", 1200, "Dean");
        noOpponent.remove("opponent");
        write("live/matches/completed/t1/d", noOpponent);
        // At 5000 seconds this match lies past the range end of 2000 seconds, and the next one is
        // under team t2, so neither should come back.
        write("live/matches/completed/t1/e", match("Open", 5000, "Late"));
        write("live/matches/completed/t2/f", match("Open", 1000, "Other"));

        List<String> got = new ArrayList<>();
        // The dates are in milliseconds: 1000_000 ms and 2000_000 ms are 1000 and 2000 seconds,
        // the unit of startedAt and updatedAt in these nodes.
        MatchesService.getInstance(RuntimeEnvironment.getApplication()).getCompletedMatchesOnce("t1",
                new Date(1000_000), new Date(2000_000), (teamId, matches) -> {
                    got.add(teamId);
                    for (TVMatch match : matches) {
                        got.add(match == null ? "-" : match.getWrestler().getLastName() + match.isCompleted());
                    }
                    // The callback is a Kotlin function type, so the Java lambda has to return
                    // Unit.
                    return Unit.INSTANCE;
                });
        idle();
        // County sorts before Open, and within Open the older Adams (1001) precedes Cole (1100);
        // every returned match is marked completed, and the list holds a single null, between the
        // two events.
        assertEquals(List.of("t1", "Bakertrue", "-", "Adamstrue", "Coletrue"), got);
    }
}
