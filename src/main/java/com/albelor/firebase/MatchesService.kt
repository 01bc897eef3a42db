/*
 * Reads from the Realtime Database which teams the current user follows, and the completed matches
 * of one team within a time range. listenToTeamIds attaches a persistent listener on the user's
 * teamsFollowed node and pushes the key list to one callback until removeTeamIdsListener detaches
 * it. getCompletedMatchesOnce does a single read of the team's completed matches filtered by
 * startedAt, sorts them and inserts null separators between events. Both deliver results only
 * while their stored callback is non-null. One shared instance per process comes from getInstance.
 */
package com.albelor.firebase

import android.content.Context
import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.albelor.firebasedatamodel.TVMatch
import com.albelor.general.Utilities
import java.util.ArrayList
import java.util.Date

class MatchesService private constructor(context: Context) {

    /**
     * Supplies the user id used in paths and the sort direction for match lists.
     */
    private val settings = SettingsService.getInstance(context)
    private var teamIdsListener: ((List<String>) -> Unit)? = null
    /**
     * This list is cleared and refilled on each change, and the callback receives this same
     * object, so a caller that keeps it sees later updates.
     */
    var teamIds: MutableList<String> = ArrayList()
    /**
     * Only the latest callback is kept; if getCompletedMatchesOnce is called twice before the
     * first read finishes, both results go to the newer callback.
     */
    private var matchHistoryListener: ((String, List<TVMatch?>) -> Unit)? = null

    fun listenToTeamIds(listener: (List<String>) -> Unit) {
        Log.d(TAG, "Listening to team ids")
        teamIdsListener = listener
        // userId is read at call time, and removeTeamIdsListener must build the same path to
        // detach this listener.
        FirebaseConstants.dbRefUsers().child(settings.userId)
                .child(FirebaseConstants.TEAMS_FOLLOWED).addValueEventListener(
                        teamIdsValueEventListener
                )
    }

    fun removeTeamIdsListener() {
        teamIdsListener = null
        FirebaseConstants.dbRefUsers().child(settings.userId)
                .child(FirebaseConstants.TEAMS_FOLLOWED).removeEventListener(
                        teamIdsValueEventListener
                )
    }

    /**
     * One listener object serves both add and remove, which is what lets removeEventListener find
     * it.
     */
    private val teamIdsValueEventListener: ValueEventListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            teamIds.clear()
            for (teamInstance in dataSnapshot.children) {
                // Followed teams are stored as keys under teamsFollowed; their values are ignored.
                teamInstance.key?.let {
                    teamIds.add(it)
                }
            }
            if (teamIdsListener != null) {
                teamIdsListener?.invoke(teamIds)
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {
        }
    }

    fun getCompletedMatchesOnce(teamId: String, start: Date, end: Date, listener: (String, List<TVMatch?>) -> Unit) {
        Log.d(TAG, "getting matches")
        Log.d(TAG, "teamId: $teamId")
        Log.d(TAG, "start: $start")
        Log.d(TAG, "start: ${start.time.div(1000)}")
        Log.d(TAG, "end: $end")
        Log.d(TAG, "end: ${end.time.div(1000)}")

        // The setting is read once before the query, so a change made during the read has no
        // effect on this result.
        val reverse = settings.sortOrderIsReverse()
        Log.d(TAG, "reverse: $reverse")

        matchHistoryListener = listener
        FirebaseConstants.matchesRef().child(FirebaseConstants.COMPLETED)
            .child(teamId)
            .orderByChild(FirebaseConstants.STARTED_AT)
            .startAt(start.time / 1000.0, FirebaseConstants.STARTED_AT)
            .endAt(end.time / 1000.0, FirebaseConstants.STARTED_AT)
            .get().addOnCompleteListener { completedMatches ->
                // A failed read has no result to show, so the listener is not called.
                if (!completedMatches.isSuccessful) return@addOnCompleteListener
                val snap = completedMatches.result
                Log.d(TAG, "got snapshot: ${snap}")

                //getting id out of node (parent)
                val id = snap!!.key

                val completedList = ArrayList<TVMatch>()
                for (child in snap.children) {
                    // Children that fromSnapshot returns as null are skipped.
                    val match = TVMatch.fromSnapshot(child, id)
                            ?: continue
                    match.setIsCompleted(true)
                    // Matches without updatedAt are left out of the list.
                    if (match.updatedAt != null) {
                        completedList.add(match)
                    }
                }
                //sorting List by date
                Utilities.sortCompletedMatches(completedList, reverse)

                // a null entry separates matches of different events
                val finalList = ArrayList<TVMatch?>()
                // Example: sorted matches from events A, A, B become [A, A, null, B].
                for(entry in completedList) {
                    if(finalList.isEmpty()) {
                        finalList.add(entry)
                    } else {
                        val last = finalList.last()
                        if(last == null) {
                            finalList.add(entry)
                        } else if(last.eventName == entry.eventName) {
                            finalList.add(entry)
                        } else {
                            finalList.add(null)
                            finalList.add(entry)
                        }
                    }
                }

                if (matchHistoryListener != null) {
                    matchHistoryListener?.invoke(teamId, finalList)
                }
            }
    }

    /**
     * The read still in flight is not cancelled; its result is simply dropped.
     */
    fun removeMatchHistoryListener() {
        matchHistoryListener = null
    }

    companion object {
        @Volatile
        private var instance: MatchesService? = null

        @JvmStatic
        fun getInstance(context: Context): MatchesService? {
            if (instance == null) {
                synchronized(MatchesService::class.java) {
                    if (instance == null) {
                        instance = MatchesService(context.applicationContext)
                    }
                }
            }
            return instance
        }

        private const val TAG = "MatchesService"

    }
}
