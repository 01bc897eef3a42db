/*
 * Shows live and recently completed match scores for a list of teams in a RecyclerView, fed by
 * Firebase Realtime Database listeners. MatchesService pushes the team id list. When that list
 * changes, clearMatches detaches every per-team listener and empties the adapter, and then
 * loadObjects attaches new ones for each team: an in-progress child listener, a one-time
 * completed-match load plus a completed child listener, and a single team-info read. Every
 * callback writes into the shared scoresAdapter. initialCompletedMatches lets the completed child
 * listener skip matches the one-time load already delivered. A change to the match-order
 * preference runs the same clear-and-reload, and a connectivity receiver is registered only while
 * offline.
 */
package com.albelor.scores

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.albelor.firebase.FirebaseConstants
import com.albelor.firebase.MatchesService
import com.albelor.firebase.SettingsService
import com.albelor.firebasedatamodel.TVMatch
import com.albelor.general.Utilities
import com.albelor.takedownlive.R
import java.util.Date

class ScoresRecyclerFragment : Fragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The current team list, replaced as a whole in loadMatches and walked by each loop in
     * loadObjects.
     */
    private val mTeamIds = ArrayList<String>()
    /**
     * Keyed by team id and kept so clearMatches can detach each listener from the
     * IN_PROGRESS/<team> node it was added on.
     */
    private val mMatchesInProgressListeners: MutableMap<String, ChildEventListener> = HashMap()
    /**
     * Same as above for the COMPLETED/<team> listeners returned by completedMatches.
     */
    private val mNewlyCompletedMatchesListeners: MutableMap<String, ChildEventListener> =
        HashMap()
    /**
     * Team ids whose one-time completed-match load has been sent but has not yet returned non-null
     * matches; loadObjects skips these ids and clearMatches empties the set.
     */
    private val pendingCompletedMatchQuery = HashSet<String>()
    /**
     * Team ids whose team-info read is outstanding; teamInfo removes an id once that team's row
     * arrives.
     */
    private val pendingTeamInfoQuery = HashSet<String>()
    val scoresAdapter = ScoresAdapter()
    /**
     * Resolved on first access, which is loadMatches in onCreate; requireContext throws if the
     * fragment is not attached at that moment.
     */
    val appContext by lazy { requireContext() }
    /**
     * Starts true so onPause does not unregister a receiver that has never been registered.
     */
    private var mHaveInternet = true
    private val mReceiver = InternetChangeReceiver()
    /**
     * One-time completed matches per team, with null entries removed. The completed child listener
     * reads it to drop duplicates and to tell whether the team's initial load has arrived yet.
     */
    val initialCompletedMatches = HashMap<String, List<TVMatch>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "entering onCreate")
        setHasOptionsMenu(true)
        loadMatches()
        val settings = PreferenceManager.getDefaultSharedPreferences(appContext)
        // Stays registered until onDestroy, so a preference change reloads the lists even while no
        // view exists.
        settings.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView =
            inflater.inflate(R.layout.fragment_scores_expandable_logo, container, false)
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = scoresAdapter
        recyclerView.layoutManager = LinearLayoutManager(appContext)
        return rootView
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        Log.d(TAG, "entering onSharedPreferenceChanged with changed key being $key")
        // Only the match-order key triggers a reload, and it is a full teardown and requery rather
        // than an in-place reorder.
        if (key == SettingsService.kMatchOrder) {
            clearMatches()
            loadObjects()
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "entering onResume")
        checkForInternet()
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "entering onPause")
        // Registered only while offline; onResume registers it again if still offline.
        if (!mHaveInternet) requireActivity().unregisterReceiver(mReceiver)
    }

    private fun loadMatches() {
        Log.d(TAG, "entering loadMatches")
        MatchesService.getInstance(appContext)
            ?.listenToTeamIds { teamIds: List<String> ->
                Log.d(TAG, "got teamIds for scoresRecycler = $teamIds")
                // List equality is ordered and element-wise, so the same ids in a new order count
                // as a change: [a, b] then [b, a] triggers a full reload.
                if (mTeamIds == teamIds) {
                    Log.d(TAG, "teamIds are the same")
                    return@listenToTeamIds
                }
                mTeamIds.clear()
                mTeamIds.addAll(teamIds)
                // The old listeners must be detached before new ones are attached; otherwise teams
                // no longer in the list would keep writing into the adapter.
                clearMatches()
                loadObjects()
            }
    }

    private fun loadObjects() {
        Log.d(TAG, "entering loadObjects")
        // Both callers run clearMatches first, so the map is already empty here, and the
        // containsKey check only stops a team id that appears twice from getting two listeners.
        mMatchesInProgressListeners.clear()
        for (teamObjectId in mTeamIds) {
            if (!mMatchesInProgressListeners.containsKey(teamObjectId)) {
                val eventListener = FirebaseQuery().matchesInProgress(teamObjectId)
                mMatchesInProgressListeners[teamObjectId] = eventListener
                Log.d(TAG, "adding query for in-progress Matches on team $teamObjectId")
            }
        }
        for (teamObjectId in mTeamIds) {
            // A team whose load is still pending is not queried again. Its id leaves the set only
            // when non-null matches come back or clearMatches runs.
            if (!pendingCompletedMatchQuery.contains(teamObjectId)) {
                Log.d(
                    TAG,
                    "looping to send query for Completed Matches on teamObjectIds $teamObjectId"
                )
                val eventListener = FirebaseQuery().completedMatches(teamObjectId)
                // completedMatches returns null only for a null key, so each team id from mTeamIds
                // normally gets an entry to detach later.
                eventListener?.let { mNewlyCompletedMatchesListeners[teamObjectId] = it }
                pendingCompletedMatchQuery.add(teamObjectId)
            }
        }
        for (teamObjectId in mTeamIds) {
            if (!pendingTeamInfoQuery.contains(teamObjectId)) {
                // One read per team. The id stays pending until the row arrives, so repeated
                // loadObjects calls do not send the same read twice.
                FirebaseQuery().teamInfo(teamObjectId)
                pendingTeamInfoQuery.add(teamObjectId)
            }
        }
    }

    private fun clearMatches() {
        MatchesService.getInstance(appContext)?.removeMatchHistoryListener()
        for ((key, value) in mMatchesInProgressListeners) {
            FirebaseConstants.matchesRef().child(FirebaseConstants.IN_PROGRESS).child(key).removeEventListener(value)
            Log.d(TAG, "removed listener for team $key")
        }
        mMatchesInProgressListeners.clear()
        for ((key, value) in mNewlyCompletedMatchesListeners) {
            FirebaseConstants.matchesRef().child(FirebaseConstants.COMPLETED).child(key).removeEventListener(value)
        }
        mNewlyCompletedMatchesListeners.clear()
        // Emptying both pending sets lets the next loadObjects query every team again, and
        // clearing initialCompletedMatches means no stale ids suppress new matches.
        pendingTeamInfoQuery.clear()
        pendingCompletedMatchQuery.clear()
        initialCompletedMatches.clear()
        scoresAdapter.clear()
    }

    private fun checkForInternet() {
        // Checked again on every resume. A failed check registers the receiver, and onPause
        // removes it.
        mHaveInternet = Utilities.connectedToInternet(requireActivity().applicationContext)
        if (!mHaveInternet) {
            // The receiver is only registered while offline. It unregisters itself once a
            // broadcast reports a connection again, or when the fragment pauses.
            val filter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
            requireActivity().registerReceiver(mReceiver, filter)
            Utilities.showSimpleOKAlert(activity, "No Internet Connection")
        }
    }

    inner class FirebaseQuery() {
        fun teamInfo(teamObjectId: String) {
            // Ordering by key and filtering with equalTo selects at most the one team node whose
            // key is this id.
            val teamQuery = FirebaseConstants.teamDbRef().orderByKey().equalTo(teamObjectId)
            teamQuery.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val snapshotChildren = snapshot.children
                    for (snap in snapshotChildren) {
                        // Logo and color may be null and pass through unchanged, while the key and
                        // name are force-unwrapped, so a team node without a name throws.
                        val logo = snap.child("logo").value as String?
                        val color = snap.child("teamColor").value as String?
                        val name = snap.child(FirebaseConstants.TEAM_NAME).value as String?
                        val id = snap.key
                        scoresAdapter.addTeam(id!!, name!!, logo, color,appContext)
                        pendingTeamInfoQuery.remove(id)
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    // On failure only an alert is shown and the id stays in pendingTeamInfoQuery,
                    // so the team is not read again until clearMatches.
                    Utilities.showSimpleOKAlert(activity, "Error while reading database for LogoFilename")
                }
            })
        }

        /**
         * Starts a one-time load and a live child listener for the team, and returns the listener
         * so clearMatches can detach it. A null key starts nothing and returns null.
         */
        fun completedMatches(teamkey: String?): ChildEventListener? {
            if (teamkey == null) {
                return null
            }
            // One-time load of the completed matches between the two calculated dates
            MatchesService.getInstance(appContext)?.getCompletedMatchesOnce(
                teamkey,
                Utilities.calculateDate(0),
                Utilities.calculateDate(-1)
            ) { teamKey: String?, matches: List<TVMatch?>? ->
                if (matches != null) {
                    Log.d(TAG, "got matches for team $teamKey")
                    // Stored before the adapter call so later child events for this team can be
                    // checked against it. The adapter receives the unfiltered list.
                    initialCompletedMatches[teamKey!!] = matches.filterNotNull()
                    scoresAdapter.addCompletedMatchesForTeam(matches,appContext)
                    pendingCompletedMatchQuery.remove(teamKey)
                }
            }
            // Listen for completed matches started since the calculated date
            Log.d(TAG, (Date().time / 1000.0).toString())
            // The threshold is converted from milliseconds to seconds as a Double to match
            // STARTED_AT, for example 90,000 ms becomes 90.0. Only children at or after that value
            // are delivered.
            return FirebaseConstants.matchesRef().child(FirebaseConstants.COMPLETED).child(teamkey).orderByChild(FirebaseConstants.STARTED_AT)
                .startAt(Utilities.calculateDate(0).time / 1000.0, FirebaseConstants.STARTED_AT)
                .addChildEventListener(object : ChildEventListener {
                    override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
                        Log.d(TAG, "completed onChildAdded: snap.key " + dataSnapshot.key)
                        Log.d(TAG, "completed onChildAdded: snap.val " + dataSnapshot.value)
                        Log.d(TAG, "completed onChildAdded: snap.prev " + s)
                        // A snapshot that is absent or that fromSnapshot cannot turn into a match
                        // is ignored.
                        if (!dataSnapshot.exists()) return
                        val match = TVMatch.fromSnapshot(dataSnapshot, teamkey)
                            ?: return
                        match.setIsCompleted(true)
                        // Skip matches that are already in the initial completed matches of this team
                        if (initialCompletedMatches.containsKey(teamkey)
                            && initialCompletedMatches[teamkey]?.any { it.matchId == match.matchId } == true
                        ) {
                            Log.d(TAG, "match already added")
                            return
                        }
                        // Add the new match as live, then mark it completed
                        if (initialCompletedMatches.containsKey(teamkey)
                            && initialCompletedMatches[teamkey]?.any { it.matchId == match.matchId } != true
                        ) {
                            Log.d(TAG, "add match id " + match.matchId)
                            scoresAdapter.addLiveMatch(match, appContext)
                            scoresAdapter.liveMatchCompleted(match, appContext)
                        } else {
                            // This branch is reached only when the team has no
                            // initialCompletedMatches entry yet, meaning its one-time load has not
                            // returned matches. Children that arrive before it are dropped, not
                            // queued.
                            Log.d(TAG, "no team key found in initialCompletedMatches")
                            return
                        }
                    }
                    override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {
                        Log.d(TAG, "completed onChildChanged: snap.key  " + dataSnapshot.key)
                        Log.d(TAG, "completed onChildChanged: snap.val  " + dataSnapshot.value)
                        Log.d(TAG, "completed onChildChanged: snap.prev " + s)
                        if (!dataSnapshot.exists()) return
                        val match = TVMatch.fromSnapshot(dataSnapshot, teamkey)
                            ?: return
                        match.setIsCompleted(true)
                        // An edit to a completed match updates its row in place rather than adding
                        // a new one.
                        scoresAdapter.updateCompletedMatch(match, appContext)
                    }

                    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                        Log.d(TAG, "completed onChildRemoved: snap.key " + dataSnapshot.key)
                        Log.d(TAG, "completed onChildRemoved: snap.val " + dataSnapshot.value)
                        if (!dataSnapshot.exists()) return
                        val match = TVMatch.fromSnapshot(dataSnapshot, teamkey)
                            ?: return
                        match.setIsCompleted(true)
                        // The match is rebuilt from the removed snapshot so the adapter can find
                        // the row by the same match data.
                        scoresAdapter.removeCompletedMatch(match)
                    }

                    // A move is only logged, so the adapter keeps its own order.
                    override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {
                        Log.d(TAG, "completed onChildMoved: snap.key " + dataSnapshot.key)
                        Log.d(TAG, "completed onChildMoved: snap.val " + dataSnapshot.value)
                        Log.d(TAG, "completed onChildMoved: snap.prev " + s)
                    }

                    // Cancellation is ignored here, unlike the in-progress and team-info
                    // listeners, which show an alert.
                    override fun onCancelled(databaseError: DatabaseError) {}
                })
        }

        /**
         * Returns the listener it attached so clearMatches can remove it. The key must be non-null
         * because it is force-unwrapped when the path is built.
         */
        fun matchesInProgress(teamkey: String?): ChildEventListener {
            val eventListener: ChildEventListener = object : ChildEventListener {
                override fun onChildAdded(dataSnapshot: DataSnapshot, s: String?) {
                    if (!dataSnapshot.exists()) return
                    val match = TVMatch.fromSnapshot(dataSnapshot, teamkey)
                        ?: return
                    // Flagged as not completed so the adapter handles it through its live-match
                    // methods.
                    match.setIsCompleted(false)
                    scoresAdapter.addLiveMatch(match, appContext)
                }

                override fun onChildChanged(dataSnapshot: DataSnapshot, s: String?) {
                    if (dataSnapshot.exists()) {
                        val match = TVMatch.fromSnapshot(dataSnapshot, teamkey)
                            ?: return
                        match.setIsCompleted(false)
                        scoresAdapter.updateLiveMatch(match)
                    }
                }

                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                    Log.d(TAG, "entering onChildRemoved for InProgress Matches")
                    Log.d(TAG, "DataSnapshot has this many children: " + dataSnapshot.childrenCount)
                    Log.d(TAG, "DataSnapshot is: $dataSnapshot")
                    if (!dataSnapshot.exists()) return
                    // A removal is passed on only when both the child key and the team key are
                    // known.
                    if (dataSnapshot.key != null && teamkey != null) {
                        val match = TVMatch.fromSnapshot(dataSnapshot, teamkey)
                            ?: return
                        Log.d(TAG, "match is being removed")
                        scoresAdapter.liveMatchRemoved(match)
                    }
                }

                override fun onChildMoved(dataSnapshot: DataSnapshot, s: String?) {}
                override fun onCancelled(databaseError: DatabaseError) {
                    Utilities.showSimpleOKAlert(
                        activity,
                        "Error while reading database for Matches in Progress"
                    )
                }
            }
            // Ordering by UPDATED_AT sets the order in which existing children reach onChildAdded
            // when the listener is first attached.
            FirebaseConstants.matchesRef().child(FirebaseConstants.IN_PROGRESS).child(teamkey!!).orderByChild(FirebaseConstants.UPDATED_AT)
                .addChildEventListener(eventListener)
            return eventListener
        }
    }

    inner class InternetChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Connectivity is queried again rather than read from the broadcast intent.
            mHaveInternet = Utilities.connectedToInternet(requireActivity().applicationContext)
            Log.d("InternetChangeReceiver", "mHaveInternet = $mHaveInternet")
            if (mHaveInternet) {
                // mHaveInternet is already true at this point, so onPause will not try to
                // unregister the same receiver a second time.
                requireActivity().unregisterReceiver(mReceiver)
            }
        }
    }

    companion object {
        private const val TAG = "ScoresFragment"
        @JvmStatic
        fun newInstance(): ScoresRecyclerFragment {
            // Uses the no-argument constructor and sets no arguments bundle.
            return ScoresRecyclerFragment()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "entering onDestroy")
        val settings = PreferenceManager.getDefaultSharedPreferences(appContext)
        settings.unregisterOnSharedPreferenceChangeListener(this)
        // The preference listener is removed first, so no later preference change can reattach
        // Firebase listeners after this teardown.
        clearMatches()
    }
}
