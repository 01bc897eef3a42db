/*
 * Empty divider row from the separator layout; bind has nothing to fill, and
 * ExpandableMatchesSection decides where it sits.
 */
package com.albelor.scores

import com.albelor.takedownlive.R
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

class MatchSeparator : Item<GroupieViewHolder>() {

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {

    }

    override fun getLayout(): Int {
        return R.layout.fragment_team_separator
    }
}
