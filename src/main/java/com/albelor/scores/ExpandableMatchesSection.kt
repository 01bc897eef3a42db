/*
 * Keeps one team's expandable list of match rows grouped by event, with MatchSeparator rows
 * between event groups, and edits single matches in place instead of rebuilding the list.
 * addMatches fills the section from a list in which null entries become separators. insertMatch,
 * updateMatch and removeMatch then add, move or drop one match. The group's children and
 * matchItemsByEvent are shared state that every edit changes together, and insertMatch reads the
 * map to find where a match belongs. A NoMatchesItem placeholder is taken out when matches arrive
 * and put back when the last event empties.
 */
package com.albelor.scores

import android.content.Context
import android.util.Log
import com.albelor.firebase.SettingsService
import com.albelor.firebasedatamodel.TVMatch
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.Group

/**
 * getGroup(0) is the header item passed in, and getGroup(i) for i >= 1 is child i - 1, while add
 * takes a child index, so the code shifts by one between the two; loops over 0 until childCount
 * therefore start at the header.
 */
class ExpandableMatchesSection(expandableItem: MatchesSectionItem) : ExpandableGroup(expandableItem) {


    /**
     * Read once from the header item at construction.
     */
    var teamId = expandableItem.teamKey
    var teamName = expandableItem.teamName


    /**
     * Event name to that event's MatchItems in display order, top to bottom; insertMatch anchors
     * on the first or last entry, and removeMatch drops the key when a list empties, so the map
     * must change with every MatchItem added or removed.
     */
    private val matchItemsByEvent = mutableMapOf<String, MutableList<MatchItem>>()


    /**
     * Inserts each entry at child index i in list order, so the new rows sit at the front ahead of
     * any existing children, and each MatchItem is appended to its event's list in the same order.
     * Example: [m1, m2, null] gives children m1, m2, separator.
     */
    fun addMatches(group: List<TVMatch?>, context: Context?) {
        for (i in 0 until childCount) {
            if (getGroup(i) is NoMatchesItem) {
                remove(getGroup(i))
                break
            }
        }
        for (i in group.indices){
            // A null entry becomes a MatchSeparator and joins no event list.
            if(group[i] == null) {
                add(i, MatchSeparator())
            } else {
                val match = group[i]
                val item = MatchItem(match!!, context)
                add(i, item)
                if (matchItemsByEvent.containsKey(match.eventName)) {
                    matchItemsByEvent[match.eventName]?.add(item)
                } else {
                    matchItemsByEvent[match.eventName] = mutableListOf(item)
                }
            }

        }
        Log.d(TAG, "have match items list")
    }

    /**
     * Puts one match beside the other matches of its event, or, for a new event, as its own group
     * in case-insensitive name order; the sort setting decides whether it goes above the event's
     * first item or below its last.
     */
    fun insertMatch(match: MatchItem, context: Context?) {
        Log.d(TAG, "inserting match ${match.tvMatch.matchId}")
        var eventItems: MutableList<MatchItem>? = null
        // A present placeholder means no matches are shown, so the match takes the placeholder's
        // child index (getGroup index i minus 1) and starts a new event list.
        for (i in 0 until childCount) {
            if (getGroup(i) is NoMatchesItem) {
                Log.d(TAG, "removing no matches and inserting match")
                remove(getGroup(i))
                matchItemsByEvent[match.tvMatch.eventName] = mutableListOf(match)
                add(i - 1, match)
                return
            }
        }
        // Acts as a lookup by event name: eventItems ends as that event's list, or null when no
        // key matches.
        for ((key, value) in matchItemsByEvent) {
            eventItems = if (key == match.tvMatch.eventName) {
                value
            } else {
                null
            }
            if (eventItems != null) {
                break
            }
        }
        Log.d(TAG, "found ${eventItems?.size} from matchItemsByEvent")
        val reverseSort =
            SettingsService.getInstance(context).sortOrderIsReverse()
        Log.d(TAG, "sort order is: $reverseSort")
        // check if events are in section
        if (eventItems != null) {
            Log.d(TAG, "found matching event  ${match.tvMatch.eventName}")
            val closestMatchItem: MatchItem
            // Example, normal order with children [A1, A2, sep]: A2 sits at getGroup index 2,
            // getMatchItemPosition gives 1, the +1 below makes 2, and the match goes between A2
            // and the separator.
            if (reverseSort) {
                Log.d(TAG, "getting position of first event match")
                closestMatchItem = eventItems.first()
            } else {
                Log.d(TAG, "getting position of last event match")
                closestMatchItem = eventItems.last()
            }
            var closestMatchPosition = getMatchItemPosition(closestMatchItem)
            Log.d(TAG, "closest match position is: $closestMatchPosition")
            // -2 means the anchor is not among the children; nothing is added to the view or to
            // the event list.
            if (closestMatchPosition == -2) {
                return
            }
            if (!reverseSort) {
                closestMatchPosition +=1
            }

            // add item to list of items for this event
            val addToIndex: Int
            // Keeps the event list in display order, prepending in reverse order and appending
            // otherwise, to match where the row goes.
            addToIndex = if (reverseSort) {
                0
            } else {
                eventItems.size
            }
            Log.d(TAG, "inserting at $closestMatchPosition with reverseSort: $reverseSort")
            Log.d(TAG, "adding item to index: $addToIndex")

            // insert Match
            eventItems.add(addToIndex, match)
            add(closestMatchPosition, match)

        }
        // event isn't in list, create new one
        else {
            Log.d(TAG, "inserting new event ${match.tvMatch.eventName}")
            // put event name
            val eventName = match.tvMatch.eventName
            // The new key is registered before sorting so that the event's own rank among all
            // event names can be read.
            matchItemsByEvent[eventName] = mutableListOf(match)

            // now let's add in the actual match in the right place
            val eventsList = matchItemsByEvent.keys.toMutableList()
            val sortedEvents = eventsList.sortedBy { it.lowercase() }
            if (sortedEvents.indexOf(match.tvMatch.eventName) == 0) {
                Log.d(TAG, "inserting match at beginning of section")
                // Both adds use index 0, so the match ends up first with its separator right after
                // it.
                add(0, MatchSeparator())
                add(0, match)
            } else if (sortedEvents.indexOf(match.tvMatch.eventName) == sortedEvents.size - 1) {
                Log.d(TAG, "inserting match at end of section")
                // add it before the separator
                add(childCount - 1, MatchSeparator())
                add(childCount - 1, match)
            }
            else {
                // place the match before the match item of the event that is first alphabetically
                for (event in sortedEvents) {
                    // The new event compares equal and is skipped, so the first hit is the next
                    // event by name; separator and then match go in ahead of that event's top row.
                    if (event.lowercase().compareTo(match.tvMatch.eventName.lowercase()) > 0) {
                        val items =
                            matchItemsByEvent[event]
                        val positionToInsert = getMatchItemPosition(items!!.first())
                        if (positionToInsert == -2) {
                            return
                        }
                        // insert match at index
                        Log.d(TAG, "inserting match in middle of section at index")
                        add(positionToInsert, MatchSeparator())
                        add(positionToInsert, match)
                        break
                    }
                }
            }
        }
        Log.d(TAG, "inserted match! ")

    }

    /**
     * Finds the child with the same matchId, not the same object, and returns its child index
     * (getGroup index minus 1), the index add expects, or -2 when none matches.
     */
    fun getMatchItemPosition(match: MatchItem): Int {
        val id = match.tvMatch.matchId
        var i = 0
        while (i < childCount) {
            val group =
                getGroup(i)
            if (group is MatchItem) {
                if (group.tvMatch.matchId == id) {
                    return i - 1
                }
            }
            i++
        }
        return -2
    }

    /**
     * Returns the raw getGroup index, for use with getGroup and remove, or -1 when no child has
     * this id.
     */
    private fun getMatchItemPosition(matchId: String): Int {
        for (i in 0 until childCount) {
            val group =
                getGroup(i)
            if (group is MatchItem) {

                if (group.tvMatch.matchId == matchId) {
                    return i
                }
            }
        }
        return -1
    }

    /**
     * Reuses the shown MatchItem object: removes it, swaps in the new data and re-inserts it so it
     * lands with its event. The match id must already be shown in the section.
     */
    fun updateMatch(match: TVMatch, context: Context?) {
        Log.d(TAG, "updating match ${match.matchId}")
        val matchId = match.matchId
        val matchItem = getGroup(getMatchItemPosition(matchId)) as MatchItem
        // Removal looks up the event by the shown match's eventName, so a match whose event
        // changed leaves its old event's list.
        removeMatch(matchItem.tvMatch)
        matchItem.tvMatch = match
        insertMatch(matchItem, context)
    }

    /**
     * Drops the row with this id and its entry in the list for match.eventName; when that event
     * has no matches left, its key and one separator go too. The id must be shown in the section.
     */
    fun removeMatch(match: TVMatch) {
        Log.d(TAG, "removing match ${match.matchId}")
        var position = getMatchItemPosition(match.matchId)
        remove(getGroup(position))
        val eventMatches = matchItemsByEvent[match.eventName]
        var index: Int? = null
        if (eventMatches != null) {
            index =
                eventMatches.indexOfFirst { it.tvMatch.matchId == match.matchId }
        }
        if (eventMatches != null && index != null && index != -1) {
            eventMatches.removeAt(index)
            if (eventMatches.isEmpty()) {
                matchItemsByEvent.remove(match.eventName)
                // After removal the row below has moved up to position, so the following separator
                // is tried first. Example: [A1, sep, B1, sep], removing B1 at getGroup index 3
                // leaves the trailing separator at getGroup(3), giving [A1, sep].
                if (getGroup(position) is MatchSeparator) {
                    remove(getGroup(position))
                } else if (getGroup(position - 1) is MatchSeparator) {
                    remove(getGroup(position - 1))
                }
                if (matchItemsByEvent.isEmpty()) {
                    // position - 1 converts back to a child index, so the placeholder takes the
                    // removed match's place.
                    add(position - 1, NoMatchesItem("No completed matches."))
                }
            } else {
                matchItemsByEvent[match.eventName] = eventMatches
            }
        }
    }
    companion object {
        /**
         * 23 characters, the longest tag Log.isLoggable accepts on older Android releases.
         */
        private const val TAG = "ExpandableMatchesSectio"
    }

}
