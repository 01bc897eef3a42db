/*
 * Shows a team's completed matches for a time range chosen in the settings as a list, under a
 * header with the team name, the logo and the range text. onAttach reads the team fields back from
 * the arguments and works out start and end dates from the stored setting. It then asks the
 * matches service once for completed matches, and the callback refills the shared scores list and
 * notifies the adapter. The adapter reads that same list and picks one of two row layouts for each
 * item, and onDetach removes the service's history listener.
 */
package com.albelor.scores

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.ListFragment
import com.bumptech.glide.Glide
import com.albelor.firebase.FirebaseConstants
import com.albelor.firebase.MatchesService
import com.albelor.firebase.SettingsService
import com.albelor.firebasedatamodel.TVMatch
import com.albelor.general.Utilities
import com.albelor.takedownlive.R
import java.text.DateFormat
import java.util.Date

/**
 * The team fields come in through the constructor and are kept in the arguments, which the
 * fragment manager restores, with the no-argument constructor, when the system recreates the
 * fragment.
 */
class ScoreHistoryFragment(private var teamId: String = "", private var teamName: String = "",
                           private var teamLogo: String? = null) : ListFragment() {
    init {
        // The keys written here must match the ones onAttach reads back with requireArguments.
        arguments = Bundle().apply {
            putString("team_id", teamId)
            putString("team_name", teamName)
            putString("team_logo", teamLogo)
        }
    }

    private var matchesListView: ListView? = null
    private var emptyView: TextView? = null
    /**
     * This is the adapter's backing list, so the adapter sees every change made here; null entries
     * and matches without a team key are drawn as separator rows.
     */
    var scores: ArrayList<TVMatch?> = ArrayList()
    private var adapter: ScoreHistoryAdapter? = null
    private var teamLogoImage: ImageView? = null
    private var teamNameText: TextView? = null
    private var queryLength: TextView? = null
    /**
     * Holds the stored setting name until a custom range replaces it with formatted dates;
     * onCreateView shows it in query_length.
     */
    private var queryRange: String = ""
    /**
     * requireContext throws when the fragment is not attached, so this must first be read while
     * attached, as in onCreate.
     */
    private val appContext by lazy { requireContext() }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (context != null) {
            // The adapter wraps the same scores list, so the refill in onAttach's callback reaches
            // the list view through notifyDataSetChanged; resource id 0 is never inflated because
            // getView inflates its own layouts.
            adapter = ScoreHistoryAdapter(appContext, 0, scores)
            listAdapter = adapter
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        Log.d(TAG, "onCreateView called")
        val rootView = inflater.inflate(R.layout.fragment_score_history, container, false)
        matchesListView = rootView.findViewById(android.R.id.list)
        emptyView = rootView.findViewById(android.R.id.empty)
        teamLogoImage = rootView.findViewById(R.id.team_logo)
        teamNameText = rootView.findViewById(R.id.team_name)
        queryLength = rootView.findViewById(R.id.query_length)
        teamNameText?.text = teamName
        // Without a logo path logoRef stays null and Glide shows the fallback drawable; a failed
        // load shows the same nologo drawable as the error image.
        val logoRef = teamLogo?.let {
            FirebaseConstants.storageRef().child(it)
        }
        if (null != teamLogoImage) {
            Glide.with(this)
                    .load(logoRef)
                    .fallback(R.drawable.nologo)
                    .error(R.drawable.nologo)
                    .into(teamLogoImage!!)
        }
        queryLength?.text = queryRange
        return rootView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The !! throws if the id or name is missing; the constructor always stores both, even
        // when they are empty strings.
        teamId = requireArguments().getString("team_id")!!
        teamName = requireArguments().getString("team_name")!!
        teamLogo = requireArguments().getString("team_logo")
        val settings = SettingsService.getInstance(activity)
        // Throws if no match time has been stored in the settings.
        queryRange = settings.matchTime!!
        Log.d(TAG, "queryRange: $queryRange")
        var startDate: Date
        var endDate = Date()
        // The end date defaults to now. For example, "Last 2 Weeks" passes 14 to calculateDate for
        // the start, and any value not listed falls to else and passes 1; only "Custom" also
        // replaces the end date and the displayed range text.
        when (queryRange) {
            "Last Month" -> {
                startDate = Utilities.oneMonthAgo()
            }
            "Last Week" -> {
                startDate = Utilities.calculateDate(7)
            }
            "Last 2 Weeks" -> {
                startDate = Utilities.calculateDate(14)
            }
            "Custom" -> {
                startDate = settings.matchStartDate!!
                endDate = settings.matchEndDate!!
                val df = DateFormat.getDateInstance()
                queryRange = df.format(startDate) + " - " + df.format(endDate)
            }
            else -> {
                startDate = Utilities.calculateDate(1)
            }
        }
        Log.d(TAG, "startDate: $startDate")
        Log.d(TAG, "endDate: $endDate")
        val matchesService = MatchesService.getInstance(context)
        // The first callback argument is ignored.
        matchesService?.getCompletedMatchesOnce(teamId, startDate, endDate) { _, matches ->
            Log.d(TAG, "got matches")
            Log.d(TAG, matches.toString())
            // The list is cleared before adding so that a repeated callback replaces the rows
            // instead of duplicating them.
            scores.clear()
            scores.addAll(matches)
            adapter!!.notifyDataSetChanged()
            // The empty view gets its "no matches" text only once results have arrived.
            emptyView!!.text = getString(R.string.no_matches_to_display_for_this_timeframe)
        }


    }

    override fun onDetach() {
        super.onDetach()
        if (context != null) {
            // appContext returns the context cached when it was first read instead of calling
            // requireContext again.
            val matchesService = MatchesService.getInstance(appContext)
            matchesService?.removeMatchHistoryListener()
        }
    }

    class ScoreHistoryAdapter(context: Context, resourceId: Int, var matches: ArrayList<TVMatch?>) :
            ArrayAdapter<TVMatch?>(context, resourceId, matches) {
        /**
         * Count and item are read straight from the matches reference, which is the fragment's
         * scores list.
         */
        override fun getCount(): Int {
            return matches.size
        }

        override fun getItem(position: Int): TVMatch? {
            return matches[position]
        }

        override fun getItemViewType(position: Int): Int {
            val item = getItem(position)
            // Items with a team key are match rows; a null item or one without a key is a
            // separator.
            return if (item?.getTeamKey() != null) MATCH_TYPE else SEPARATOR_TYPE
        }

        override fun getViewTypeCount(): Int {
            // Declaring two types makes the ListView recycle match and separator rows separately,
            // so convertView always already has the layout for its position's type.
            return 2
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var matchView = convertView
            val inflater = LayoutInflater.from(context)
            when (getItemViewType(position)) {
                MATCH_TYPE -> {
                    if (matchView == null) {
                        matchView = inflater.inflate(R.layout.fragment_match, parent, false)
                    }
                    var holder: MatchViewHolder
                    // The holder is kept in the view's tag and reused when the row is recycled, so
                    // each inflated match view gets exactly one holder.
                    if (matchView!!.tag == null) {
                        holder = MatchViewHolder(matchView)
                        matchView.tag = holder
                    } else {
                        holder = matchView.tag as MatchViewHolder
                    }
                    holder.updateMatchView(getItem(position), context)
                }
                SEPARATOR_TYPE -> {
                    // Separator rows use a fixed layout with no data bound to it.
                    if (matchView == null) {
                        matchView = inflater.inflate(R.layout.fragment_team_separator, parent, false)
                    }
                }
                else -> {
                    // getItemViewType returns only MATCH_TYPE or SEPARATOR_TYPE, so this branch is
                    // not reached.
                    throw IllegalStateException("Unknown view type")
                }
            }
            return matchView!!
        }

        companion object {
            const val MATCH_TYPE = 0
            const val SEPARATOR_TYPE = 1
        }
    }

    companion object {
        private const val TAG = "ScoreHistoryFragment"
    }
}
