/*
 * Keeps a scores list in two parts: matches in progress, and matches completed today grouped by
 * team. Each team gets an expandable section, and these sections are kept in alphabetical order by
 * team name. Completed-match events can arrive before their team's section exists. Those matches
 * wait in a per-team cache until addTeam builds the section and takes them. A live match that
 * finishes shows its final state in place for five seconds and then moves to its team's completed
 * section. Whenever the in-progress part becomes empty, a "no matches" placeholder is put there.
 */
package com.albelor.scores

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.albelor.firebasedatamodel.TVMatch
import com.xwray.groupie.GroupieAdapter
import com.xwray.groupie.Section

class ScoresAdapter() : GroupieAdapter() {

    /**
     * Holds completed matches, keyed by teamKey, whose team section has not been created yet;
     * addTeam consumes and removes an entry once the section exists.
     */
    private val completedMatches = mutableMapOf<String, MutableList<TVMatch?>>()

    /**
     * The headers and sections are kept as fields so that clear can put the same instances back
     * after the adapter is emptied.
     */
    private val inProgressHeader = MainSeperatorItem("In Progress")
    private val inProgressSection = Section()

    private val completedHeader = MainSeperatorItem("Completed Today")
    private val completedSection = Section()

    companion object {
        private const val TAG = "ScoresAdapter"
    }

    init {
        inProgressSection.add(NoMatchesItem("No matches in progress."))

        add(inProgressHeader)
        add(inProgressSection)

        add(completedHeader)
        add(completedSection)
    }

    /**
     * super.clear detaches every top-level group, so the headers and sections must be added again
     * or the list would render nothing. Each section is then emptied, and the in-progress part
     * gets its placeholder back. The cache is reset as well, so no stale matches reappear when
     * teams are added again.
     */
    override fun clear() {
        super.clear()

        add(inProgressHeader)
        add(inProgressSection)
        inProgressSection.clear()
        inProgressSection.add(NoMatchesItem("No matches in progress."))

        add(completedHeader)
        add(completedSection)
        completedSection.clear()

        completedMatches.clear()
    }

    /**
     * The placeholder is only ever added to an emptied section, so when present it is always at
     * index 0. That is why only index 0 is checked before the live item is appended.
     */
    fun addLiveMatch(match: TVMatch, context: Context?) {
        // if matches in progress is showing 'no matches' text, remove it
        if (inProgressSection.getItem(0) is NoMatchesItem) {
            inProgressSection.remove(inProgressSection.getItem(0))
        }

        val item = MatchItem(match, context)
        inProgressSection.add(item)
    }

    fun updateLiveMatch(match: TVMatch) {
        var i = 0
        // The scan stops at the first item that is not a MatchItem. If the placeholder is at index
        // 0, nothing is updated. An unknown matchId leaves the list unchanged.
        while (i < inProgressSection.getItemCount() && inProgressSection.getItem(i) is MatchItem) {
            val matchItem = inProgressSection.getItem(i) as MatchItem
            if (matchItem.tvMatch.matchId == match.matchId) {
                matchItem.tvMatch = match
                matchItem.notifyChanged()
                return
            }
            i++
        }
    }

    fun liveMatchCompleted(match: TVMatch, context: Context?) {
        Log.d(TAG, "matchCompleted: ${match.matchId}")

        var i = 0
        while (i < inProgressSection.getItemCount()) {
            val matchItem = inProgressSection.getItem(i) as MatchItem
            if (matchItem.tvMatch.matchId == match.matchId) {
                matchItem.tvMatch = match
                // The item first shows the completed result where it is, and the move to the
                // completed part happens later on the main thread.
                inProgressSection.notifyItemChanged(i)

                // after a short delay, move the finished match to its team's completed section
                Handler(Looper.getMainLooper()).postDelayed({
                    Log.d(TAG, "moving match: ${match.matchId}")
                    inProgressSection.remove(matchItem)

                    if (inProgressSection.getItemCount() == 0) {
                        inProgressSection.add(NoMatchesItem("No matches in progress."))
                    }

                    // The key is read after tvMatch was replaced with the completed match. If no
                    // section exists for that team, the item is not inserted anywhere.
                    val teamKey = matchItem.tvMatch.teamKey
                    getCompletedTeamSection(teamKey)?.insertMatch(matchItem, context)
                }, 5000)
            }

            i++
        }
    }

    fun liveMatchRemoved(match: TVMatch) {
        Log.d(TAG, "matchRemoved: ${match.matchId}")

        var i = 0
        while (i < inProgressSection.getItemCount()) {
            val matchItem = inProgressSection.getItem(i) as MatchItem
            if (matchItem.tvMatch.matchId == match.matchId) {
                inProgressSection.remove(matchItem)
                break
            }
            i++
        }

        if (inProgressSection.getItemCount() == 0) {
            inProgressSection.add(NoMatchesItem("No matches in progress."))
        }
    }

    /**
     * Builds the team section from cached matches or a placeholder, then appends the history
     * button so it stays the last child.
     */
    fun addTeam(teamKey: String, teamName: String, logoFilename: String?, teamColor: String?, context: Context) {
        val matchesSectionItem = MatchesSectionItem(mutableListOf(), teamKey, teamName, false, logoFilename, teamColor, context)
        val matchesSection = ExpandableMatchesSection(matchesSectionItem)

        if (completedMatches.containsKey(teamKey) &&
            completedMatches[teamKey] != null &&
            completedMatches[teamKey]!!.isNotEmpty()) {

            Log.d(TAG, "adding completed matches from cache for $teamKey")
            // The cache entry is removed after use so the same matches are not added to the
            // section again.
            matchesSection.addMatches(completedMatches[teamKey]!!, context)
            completedMatches.remove(teamKey)
        } else {
            Log.d(TAG, "no completed matches for $teamKey")
            matchesSection.add(NoMatchesItem("No completed matches."))
        }

        Log.d(TAG, "adding history button for $teamKey")
        val historyButton = HistoryButtonItem(teamKey, teamName, logoFilename, context)
        matchesSection.add(historyButton)

        // add section to completedSection in alphabetical order by teamName
        val count = completedSection.getGroupCount()
        if (count == 0) {
            completedSection.add(matchesSection)
        } else {
            // Inserts before the first section whose name sorts after teamName. For example, with
            // "Bears" and "Lions" present, "Eagles" compares greater than "Bears" but less than
            // "Lions", so it lands at index 1. If no later name is found, the section is appended
            // at the end.
            for (i in 0 until count) {
                val section = completedSection.getGroup(i) as ExpandableMatchesSection
                if (section.teamName.compareTo(teamName) > 0) {
                    completedSection.add(i, matchesSection)
                    return
                }
            }

            if (count == completedSection.getGroupCount()) {
                completedSection.add(matchesSection)
            }
        }

    }

    /**
     * Every match in the group is treated as belonging to the first match's team. An empty group,
     * or one that starts with null, is ignored.
     */
    fun addCompletedMatchesForTeam(
        group: List<TVMatch?>,
        context: Context?,
    ) {
        if (group.isEmpty()) return
        if (group[0] == null) return

        val teamKey = group[0]!!.teamKey!!
        val matchesSection = getCompletedTeamSection(teamKey)

        if (matchesSection != null) {
            Log.d(TAG, "showing ${group.size} matches for $teamKey now")
            matchesSection.addMatches(group, context)
        } else {
            Log.d(TAG, "caching teams for $teamKey later")
            // Replaces any earlier cached list for this team rather than merging with it.
            completedMatches[teamKey] = group.toMutableList()
        }
    }

    fun updateCompletedMatch(match: TVMatch, context: Context?) {
        Log.d(TAG, "updateCompletedMatch: ${match.matchId}")
        Log.d(TAG, "competitionLevel: ${match.competitionLevel}")
        Log.d(TAG, "isExhibition: ${match.isExhibition}")
        Log.d(TAG, "opponent lastName: ${match.opponent.lastName}")
        Log.d(TAG, "opponent firstName: ${match.opponent.firstName}")
        Log.d(TAG, "opponent notation: ${match.opponent.notation}")
        Log.d(TAG, "opponent teamName: ${match.opponent.teamName}")
        Log.d(TAG, "opponent teamScore: ${match.opponent.teamScore}")
        Log.d(TAG, "opponent teamShortName: ${match.opponent.teamShortName}")
        Log.d(TAG, "weightClass: ${match.weightClass}")
        Log.d(TAG, "wrestlerIsWinner: ${match.wrestlerIsWinner}")
        Log.d(TAG, "wrestler lastName: ${match.wrestler.lastName}")
        Log.d(TAG, "wrestler firstName: ${match.wrestler.firstName}")
        Log.d(TAG, "wrestler notation: ${match.wrestler.notation}")
        Log.d(TAG, "wrestler teamName: ${match.wrestler.teamName}")
        Log.d(TAG, "wrestler teamScore: ${match.wrestler.teamScore}")
        Log.d(TAG, "wrestler teamShortName: ${match.wrestler.teamShortName}")

        // If the section exists, the update goes to it directly. Otherwise the cache is upserted
        // by matchId, creating the team's list if needed, so a later addTeam shows the latest
        // version.
        val teamKey = match.teamKey!!
        val matchesSection = getCompletedTeamSection(teamKey)

        if (matchesSection != null) {
            matchesSection.updateMatch(match, context)
        } else {
            if (completedMatches.containsKey(teamKey)) {
                val index = completedMatches[teamKey]?.indexOfFirst { cachedMatch ->
                    cachedMatch?.matchId == match.matchId }
                if (index != null && index >= 0) {
                    completedMatches[teamKey]?.set(index, match)
                } else {
                    completedMatches[teamKey]?.add(match)
                }
            } else {
                completedMatches[teamKey] = mutableListOf(match)
            }
        }
    }

    fun removeCompletedMatch(match: TVMatch) {
        Log.d(TAG, "removeCompletedMatch: ${match.matchId}")

        // Removes the match from the visible section if there is one, otherwise from the cache by
        // matchId. An unknown match changes nothing.
        val teamKey = match.teamKey!!
        val matchesSection = getCompletedTeamSection(teamKey)

        if (matchesSection != null) {
            matchesSection.removeMatch(match)
        } else {
            if (completedMatches.containsKey(teamKey)) {
                val index = completedMatches[teamKey]?.indexOfFirst { cachedMatch ->
                    cachedMatch?.matchId == match.matchId }
                if (index != null && index >= 0) {
                    completedMatches[teamKey]?.removeAt(index)
                }
            }
        }

    }

    /**
     * Linear scan of the completed part, comparing each section's teamId. Every group there is
     * expected to be an ExpandableMatchesSection. Returns null when the team has no section yet,
     * which callers use to decide whether to cache instead.
     */
    private fun getCompletedTeamSection(teamId: String): ExpandableMatchesSection? {
        var i = 0
        while (i < completedSection.getGroupCount()) {
            val section = completedSection.getGroup(i) as ExpandableMatchesSection
            if (section.teamId == teamId) return section
            i++
        }

        return null
    }

}
