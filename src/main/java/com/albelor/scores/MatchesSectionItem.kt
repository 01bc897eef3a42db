/*
 * A Groupie header item for one team's collapsible section. Groupie hands it its ExpandableGroup
 * through setExpandableGroup, bind passes the team data to LogoViewHolder.setupView, and a tap on
 * the header toggles the group and then sets the arrow icon to match the new state.
 */
package com.albelor.scores

import android.content.Context
import android.view.View
import com.albelor.firebasedatamodel.TVMatch
import com.albelor.takedownlive.R
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.ExpandableItem
import com.xwray.groupie.Item

class MatchesSectionItem(
    private var groupList: List<TVMatch>,
    var teamKey: String,
    var teamName: String,
    private var isExpanded: Boolean,
    private var logoFilename: String?,
    private var teamColor: String?,
    var context: Context
) : Item<LogoViewHolder>(), ExpandableItem {

    private var expandableGroup: ExpandableGroup? = null

    override fun createViewHolder(itemView: View): LogoViewHolder {
        // The initial arrow state is read from the group when the holder is created, and is false
        // if no group has been set yet.
        return LogoViewHolder(itemView, expandableGroup?.isExpanded ?: false)
    }

    override fun bind(logoViewHolder: LogoViewHolder, i: Int) {

        // setupView gets the isExpanded value given to the constructor, not the group's current
        // state.
        logoViewHolder.setupView(groupList, teamKey, teamName, isExpanded, logoFilename, teamColor, context)

        logoViewHolder.view.setOnClickListener {
            expandableGroup?.onToggleExpanded()
            val isExpanded = expandableGroup?.isExpanded ?: false
            logoViewHolder.mExpandableArrowImage.setImageResource(if (isExpanded) R.drawable.arrow_up else R.drawable.arrow_down)
        }
    }

    override fun getLayout(): Int {
        return R.layout.fragment_scores_group_logo
    }

    override fun setExpandableGroup(expandableGroup: ExpandableGroup) {
        this.expandableGroup = expandableGroup    }
}
