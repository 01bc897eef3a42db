/*
 * Holds the history button, found once at construction; setupButton sets its click listener,
 * replacing any set by an earlier bind, to open ScoreHistoryActivity for the given team.
 */
package com.albelor.scores

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import com.albelor.takedownlive.R
import com.xwray.groupie.GroupieViewHolder

class HistoryButtonViewHolder(rootView: View) : GroupieViewHolder(rootView) {
    private var button: Button = rootView.findViewById(R.id.match_history)

    fun setupButton(
        teamId: String?,
        teamName: String?,
        teamLogo: String?,
        context: Context
    ) {
        // The extras carry the team under team_id, team_name and team_logo, and null values are
        // put as null extras.
        button.setOnClickListener {
            val intent = Intent(context, ScoreHistoryActivity::class.java)
            intent.putExtra("team_id", teamId)
            intent.putExtra("team_name", teamName)
            intent.putExtra("team_logo", teamLogo)
            context.startActivity(intent)
        }
    }
}
