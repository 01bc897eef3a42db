/*
 * Hosts the score history screen. It sets the title, reads the team id, name and logo from the
 * intent extras, and on first creation places a ScoreHistoryFragment for that team into the
 * container.
 */
package com.albelor.scores

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.albelor.takedownlive.R

class ScoreHistoryActivity : AppCompatActivity() {

    init {
        Log.d(TAG, "ScoreHistoryActivity: created")

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_score_history)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.title = "History"
        }

        // With no extras the screen stops here, with its layout and title set but no fragment in
        // the container.
        val extras = intent.extras ?: return

        val teamId = extras.getString("team_id")
        val teamName = extras.getString("team_name")
        val teamLogo = extras.getString("team_logo")

        // After recreation the fragment manager restores the existing fragment, so adding one
        // again would stack a second copy.
        if (savedInstanceState == null) {
            val fragment =
                ScoreHistoryFragment(teamId!!, teamName!!, teamLogo)
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commit()
        }
    }

    companion object {
        private const val TAG = "ScoreHistoryActivity"
    }
}
