/*
 * Checks the ordering of completed matches and the midnight dates counted back from today.
 */
package com.albelor.general;

import static com.albelor.TestSupport.match;
import static com.albelor.TestSupport.tvMatch;
import static org.junit.Assert.assertEquals;

import com.albelor.TestSupport;
import com.albelor.firebasedatamodel.TVMatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private static TVMatch stored(String id, String team, String event, boolean dual, long updatedAt) {
        // Started 60 seconds before the given time, since match() stores updatedAt as startedAt
        // plus 60; the wrestler keeps only a last name, used as the id, and a team name.
        Map<String, Object> m = match(event, updatedAt - 60, id);
        m.put("wrestler", Map.of("lastName", id, "teamName", team));
        m.put("eventType", dual ? "dual" : "tournament");
        return tvMatch(id, m);
    }

    private static String order(List<TVMatch> matches, boolean newFirst) {
        List<TVMatch> sorted = new ArrayList<>(matches);
        Utilities.sortCompletedMatches(sorted, newFirst);
        StringBuilder ids = new StringBuilder();
        sorted.forEach(m -> ids.append(m.getWrestler().getLastName()));
        return ids.toString();
    }

    @Test
    public void sortsByTeamThenEventThenDualMeetsFirstThenDate() {
        List<TVMatch> matches = List.of(stored("a", "cubs", "Open", false, 1000),
                stored("b", "Bears", "open", false, 3000), stored("c", "Bears", "County", false, 5000),
                stored("d", "Bears", "Open", true, 4000), stored("e", "Bears", "Open", false, 2000));
        // Ascending: the Bears' County match c precedes Open; within Open the dual d comes first
        // though newer, then e (2000) and b (3000), so "open" and "Open" group together and event
        // names compare ignoring case; team cubs comes last.
        assertEquals("cdeba", order(matches, false));
        // Newest first only flips the dated order inside the group, b (3000) before e (2000);
        // team, event and dual-first order stay as they were.
        assertEquals("cdbea", order(matches, true));
    }

    private static LocalDateTime toSecond(Date date) {
        // Seconds only, in the system zone, so fractions of a second in the computed dates cannot
        // fail the comparison.
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).withNano(0);
    }

    @Test
    public void datesAreMidnightsCountedBackFromToday() {
        LocalDate today = LocalDate.now();
        assertEquals(today.atStartOfDay(), toSecond(Utilities.calculateDate(0)));
        assertEquals(today.minusDays(14).atStartOfDay(), toSecond(Utilities.calculateDate(14)));
        // A negative count moves forward, so -1 gives tomorrow's midnight.
        assertEquals(today.plusDays(1).atStartOfDay(), toSecond(Utilities.calculateDate(-1)));
        assertEquals(today.minusMonths(1).atStartOfDay(), toSecond(Utilities.oneMonthAgo()));
    }
}
