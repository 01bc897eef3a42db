/*
 * Binds one match to a row of a Groupie list. The init block looks up the child views once, fixes
 * the name colors, gives the notation view a rounded background and keeps the horizontal scroll
 * pinned to its right end after every layout pass. updateMatchView fills each view from the match.
 * A null match, or one whose id is the placeholder "fake", goes through clearMatch instead and
 * gets a status label, so a reused row keeps nothing from the match it showed before.
 */
package com.albelor.scores

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import com.albelor.firebasedatamodel.TVMatch
import com.albelor.takedownlive.R
import com.xwray.groupie.GroupieViewHolder

class MatchViewHolder(view: View) : GroupieViewHolder(view) {

    private var mEventNameView: TextView
    private var mWeightClassView: TextView
    private var mBracketView: TextView

    private var mWrestlerNameView: TextView
    private var mRidingTimeAdvantage: TextView

    private var mNotationView: NotationView
    private var mScrollView: HorizontalScrollView

    private var mOpponentNameView: TextView
    private var mOpponentTeamName: TextView


    private var mDate: TextView
    private var mYouTubeImage: ImageView
    /**
     * Date and time formats follow the device's locale settings from the view's context and are
     * built once per holder, not once per bind.
     */
    private val mDateFormat: java.text.DateFormat
    private val mTimeFormat: java.text.DateFormat

    init {

        mEventNameView = view.findViewById(R.id.event_name)

        mWeightClassView = view.findViewById(R.id.weight_class)
        mBracketView = view.findViewById(R.id.bracket)

        mWrestlerNameView = view.findViewById(R.id.wrestler_name)
        mRidingTimeAdvantage = view.findViewById(R.id.riding_time)

        mDateFormat = DateFormat.getDateFormat(view.context)
        mTimeFormat = DateFormat.getTimeFormat(view.context)

        // The winner and loser colors are set here only; updateMatchView changes the text and
        // never these colors.
        mWrestlerNameView.setTextColor(Color.rgb(15, 103, 53))

        mOpponentNameView = view.findViewById(R.id.opponent_name)
        mOpponentNameView.setTextColor(Color.rgb(200, 20, 40))

        mScrollView = view.findViewById(R.id.scroll_view)
        mNotationView = view.findViewById(R.id.notation_view)
        // The listener stays registered and fires on every global layout, so the scroll jumps to
        // the right end again whenever the notation content changes width; isAlive is checked
        // because adding a listener to a dead observer throws.
        val vto = view.viewTreeObserver
        if (vto.isAlive) {
            vto.addOnGlobalLayoutListener {
                mScrollView.fullScroll(View.FOCUS_RIGHT)
            }
        }

        val shape = GradientDrawable()
        shape.cornerRadius = 12f
        shape.setColor(Color.rgb(245, 245, 245))
        mNotationView.setBackground(shape)


        mOpponentTeamName = view.findViewById(R.id.opponent_team_name)

        mDate = view.findViewById(R.id.date)

        mYouTubeImage = view.findViewById(R.id.imageYouTube)

        // Storing the holder in the tag lets code that only has the row view get this holder back.
        view.tag = this
    }

    fun updateMatchView(match: TVMatch?, context: Context?) {

        // The id "fake" marks a placeholder row, which is routed to the else branch with the real
        // matches' fields blanked.
        if (match != null && match.matchId != "fake") {

            // For example, team "ABC" at event "Open" gives "ABC @ Open"; a dual meet instead
            // gives "ABC(12) v. Rivals(30)", and any competition level is appended after a space.
            var eventName = match.wrestler.teamShortName + " @ " +  match.eventName

            if (match.eventIsDualMeet()) {
                eventName = (match.wrestler.teamShortName + '(' + match.wrestler.teamScore + ')'
                        + " v. " + match.opponent.teamName + '(' + match.opponent.teamScore + ')')
            }
            if (match.competitionLevel != null) {
                eventName += " " + match.competitionLevel!!
            }

            mEventNameView.setText(eventName)

            // Both an empty weight class and "0" show "---".
            if (match.weightClass.length == 0 || match.weightClass == "0") {
                mWeightClassView.text = "---"
            } else {
                mWeightClassView.text = match.weightClass
            }

            if (match.eventIsDualMeet()) {
                mBracketView.text = ""
            } else {
                // A tournament row shows, for example, bracket "Champ" and round "R2" as "Champ
                // R2"; dual meets leave it blank.
                mBracketView.text = match.bracket + " " + match.round
            }
            var checkMark = ""
            // On a completed match that is not a double forfeit, exactly one of the two names gets
            // the check mark, chosen by wrestlerIsWinner; otherwise neither does.
            if (match.isCompleted && !match.isDoubleForfeit) {
                if (match.wrestlerIsWinner) {
                    checkMark = CHECK_MARK
                }
            }
            var wrestlerNameText = String.format("%s%s", checkMark, match.wrestler.lastNameFirstInitial())
            mWrestlerNameView.text = wrestlerNameText

            // checkMark is reused, so it must be reset or the wrestler's mark would carry over to
            // the opponent.
            checkMark = ""
            if (match.isCompleted && !match.isDoubleForfeit) {
                if (!match.wrestlerIsWinner) {
                    checkMark = CHECK_MARK
                }
            }
            var opponentNameText = checkMark + match.opponent.lastNameFirstInitial()
            mOpponentNameView.text = opponentNameText

            mNotationView.setMatch(match)
            // Forfeits still pass the match to the notation view but hide it; INVISIBLE keeps its
            // space so the row height does not change.
            val visibility = if (match.isForfeit || match.isDoubleForfeit) View.INVISIBLE else View.VISIBLE
            mNotationView.visibility = visibility
            mScrollView.fullScroll(View.FOCUS_RIGHT)

            // Dual meets already name the opponent team in the event line, so this field is left
            // blank for them.
            mOpponentTeamName.setText(if (match.eventIsDualMeet())  "" else match.opponent.teamName)

            Log.d(TAG, "updatedAt: " + match.updatedAt)

            // The date text is cleared when updatedAt is null, so a recycled row does not keep the
            // previous match's date.
            if (match.updatedAt != null) {
                mDate.setText(mDateFormat.format(match.updatedAt) + ", " + mTimeFormat.format(match.updatedAt))
            } else {
                mDate.text = " "
            }

            val youtubeId = match.youTubeVideoId
            // The click listener captures this bind's video id and context; with a null context a
            // tap does nothing. Without a video, the icon and click handling are removed so a
            // reused row does not keep an old link.
            if ( youtubeId != null) {
                mYouTubeImage.setImageResource(R.drawable.youtube_social_icon_red)
                mYouTubeImage.isClickable = true
                mYouTubeImage.setOnClickListener {
                    val youTubeUrl = "https://www.youtube.com/watch?v=$youtubeId"
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(youTubeUrl))
                    if (context != null) context.startActivity(intent)
                }
            } else {
                mYouTubeImage.setImageDrawable(null)
                mYouTubeImage.isClickable = false
            }

            val ridingTimeAdvantage = match.ridingTimeAdvantage

            // The value is split by 60 into minutes and seconds: 125 shows "2:05", -75 shows
            // "1:15" in red.
            if (ridingTimeAdvantage != 0) {
                // shown as m:ss of the absolute advantage, colored by sign
                val minutes = (Math.abs(ridingTimeAdvantage.toDouble()) / 60).toInt()
                val seconds = (Math.abs(ridingTimeAdvantage.toDouble()) % 60).toInt()

                var ridingTimeText: String
                // Seconds below 10 get a leading zero, so 65 shows "1:05" rather than "1:5".
                if (seconds < 10) {
                    ridingTimeText = "" + minutes + ":0" + seconds
                } else {
                    ridingTimeText = "" + minutes + ":" + seconds
                }
                mRidingTimeAdvantage.text = ridingTimeText
                // A positive advantage uses the wrestler name's color and a negative one the
                // opponent name's color; zero shows a blank.
                if (ridingTimeAdvantage > 0) {
                    mRidingTimeAdvantage.setTextColor(Color.rgb(15,103, 53))
                } else {
                    mRidingTimeAdvantage.setTextColor(Color.rgb(200, 20, 40))
                }
            } else {
                mRidingTimeAdvantage.text = " "
            }
        } else {
            // Runs before the label is set, so the "fake" and "(very confused)" labels remain.
            clearMatch()
            // A null match keeps the "x" that clearMatch left.
            if (match != null) {
                if (match.matchId == "fake") {
                    mEventNameView.text = "(no completed matches)"
                    mNotationView.setMatch(match)
                } else {
                    mEventNameView.text = "(very confused)"
                    mNotationView.setMatch(match)
                }

            } else {
                mEventNameView.text = "x"
            }
        }
    }

    /**
     * Resets every view that updateMatchView fills: text to a blank, notation hidden, video link
     * removed. It leaves "x" in the event name for the caller to replace.
     */
    private fun clearMatch() {
        mWeightClassView.text = " "

        mNotationView.visibility = View.INVISIBLE

        mWrestlerNameView.text = " "

        mOpponentNameView.text = " "

        mScrollView.fullScroll(View.FOCUS_RIGHT)

        mOpponentTeamName.text = " "

        mDate.text = " "

        mYouTubeImage.setImageDrawable(null)
        mYouTubeImage.isClickable = false

        mRidingTimeAdvantage.text = " "

        mBracketView.text = ""

        mEventNameView.text = "x"
    }

    companion object {

        private const val TAG = "MatchViewHolder"

        private val CHECK_MARK = "\u2713"
    }
}
