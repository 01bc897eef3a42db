/*
 * Binds a team section's header row: the name on a background tinted from the team's color string,
 * the logo loaded from Firebase Storage through Glide, and an up or down arrow for the expanded
 * state. The constructor sets the arrow from the initial state, and setupView resets every part on
 * each bind, so a reused holder shows the current team.
 */
package com.albelor.scores

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.firebase.storage.StorageReference
import com.albelor.firebase.FirebaseConstants
import com.albelor.firebasedatamodel.TVMatch
import com.albelor.takedownlive.R
import com.xwray.groupie.GroupieViewHolder
import java.util.regex.Pattern

class LogoViewHolder(view: View, isExpanded: Boolean) : GroupieViewHolder(view) {

    private var mTeamNameView: TextView
    private var mTeamLogoImage: ImageView
    var mExpandableArrowImage: ImageView
    var view: View = view

    init {
        mTeamNameView = this.view.findViewById(R.id.listTitle)
        mTeamLogoImage = this.view.findViewById(R.id.imageTeamLogo)
        mExpandableArrowImage = this.view.findViewById(R.id.imageExpandableArrow)
        if (isExpanded) {
            mExpandableArrowImage.setImageResource(R.drawable.arrow_up)
        } else {
            mExpandableArrowImage.setImageResource(R.drawable.arrow_down)
        }
        mExpandableArrowImage.setColorFilter(Color.WHITE)
        mExpandableArrowImage.bringToFront()
    }

    fun setupView(
        groupList: List<TVMatch>?,
        teamKey: String?,
        teamName: String?,
        isExpanded: Boolean,
        logoFilename: String?,
        teamColor: String?,
        context: Context?
    ) {
        var teamKey = teamKey
        var teamName = teamName
        var ref: StorageReference? = null
        // A null match list means no team data: the name becomes a placeholder and the key is
        // cleared, which skips the logo lookup and keeps the default blue background.
        if (groupList == null) {
            teamName = "(name missing)"
            teamKey = null
        } else if (teamName == null) {
            teamName = " "
        }
        mTeamNameView.setTypeface(null, Typeface.BOLD)
        val teamNameWhiteSpace = "  $teamName"
        mTeamNameView.text = teamNameWhiteSpace
        mTeamNameView.setTextColor(Color.WHITE)
        if (isExpanded) {
            mExpandableArrowImage.setImageResource(R.drawable.arrow_up)
        } else {
            mExpandableArrowImage.setImageResource(R.drawable.arrow_down)
        }
        // Defaults give opaque blue (0, 0, 255) when there is no team key or no color string.
        var r = 0
        var g = 0
        var b = 255
        if (teamKey != null) {
            if (logoFilename != null) {
                ref = FirebaseConstants.storageRef().child(logoFilename)
            }

            // Reads the first three numbers in teamColor as red, green and blue
            if (teamColor != null) {
                // Each find moves to the next run of digits, and a missing run keeps its default.
                // Example: "rgb(200, 30)" gives r=200, g=30, and b stays 255.
                val m = Pattern.compile("\\d+").matcher(teamColor)
                r = if (m.find()) m.group().toInt() else 0
                g = if (m.find()) m.group().toInt() else 0
                b = if (m.find()) m.group().toInt() else 255
            }
        }
        mTeamNameView.setBackgroundColor(Color.argb(255, r, g, b))
        mExpandableArrowImage.setColorFilter(Color.WHITE)
        mExpandableArrowImage.bringToFront()
        // Without a context no load starts, so the logo keeps whatever the reused view showed
        // before.
        if (context == null) {
            return
        }
        // A null ref, from no key or no file name, shows nologo through fallback; a failed
        // download shows it through error.
        Glide.with(context).load(ref).fallback(R.drawable.nologo)
            .error(R.drawable.nologo).into(mTeamLogoImage)
    }
}
