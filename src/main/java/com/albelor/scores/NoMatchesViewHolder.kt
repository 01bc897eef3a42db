/*
 * Holds the single TextView of the no-matches layout, looked up once when the holder is built.
 */
package com.albelor.scores

import android.view.View
import android.widget.TextView
import com.albelor.takedownlive.R
import com.xwray.groupie.GroupieViewHolder

class NoMatchesViewHolder(rootView: View) : GroupieViewHolder(rootView) {
    var sectionHeaderTextView: TextView = rootView.findViewById(R.id.no_matches)
}
