/*
 * Groupie row for one match; tvMatch is mutable so ExpandableMatchesSection.updateMatch can swap
 * in new data, and each bind redraws from whatever tvMatch holds then.
 */
package com.albelor.scores

import android.content.Context
import android.view.View
import com.albelor.firebasedatamodel.TVMatch
import com.albelor.takedownlive.R
import com.xwray.groupie.Item

class MatchItem(var tvMatch: TVMatch, val context: Context?) : Item<MatchViewHolder>() {

    override fun createViewHolder(itemView: View): MatchViewHolder {
        return MatchViewHolder(itemView)
    }

    override fun bind(matchViewHolder: MatchViewHolder, position: Int) {
        matchViewHolder.updateMatchView(tvMatch, context)
    }

    override fun getLayout(): Int {
        return R.layout.fragment_match
    }
}
