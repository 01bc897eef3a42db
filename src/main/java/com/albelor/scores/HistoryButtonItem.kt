/*
 * Groupie row holding one team's id, name and logo plus a context, shown with the history button
 * layout; each bind hands all four to the view holder, which wires the button to them.
 */
package com.albelor.scores

import android.content.Context
import android.view.View
import com.albelor.takedownlive.R
import com.xwray.groupie.Item

class HistoryButtonItem(private var teamId: String, private var teamName: String, private var teamLogo: String?, var context: Context) :
    Item<HistoryButtonViewHolder>() {

    override fun createViewHolder(itemView: View): HistoryButtonViewHolder {
        return HistoryButtonViewHolder(itemView)
    }

    override fun bind(historyButtonViewHolder: HistoryButtonViewHolder, position: Int) {
        historyButtonViewHolder.setupButton(teamId, teamName, teamLogo, context)

    }

    override fun getLayout(): Int {
        return R.layout.fragment_scores_history_row
    }
}
