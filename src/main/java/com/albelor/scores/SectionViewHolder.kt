/*
 * Holds a section row's header TextView, looked up once when the holder is created.
 */
package com.albelor.scores

import android.view.View
import android.widget.TextView
import com.albelor.takedownlive.R
import com.xwray.groupie.GroupieViewHolder

class SectionViewHolder(rootView: View) : GroupieViewHolder(rootView) {
    var sectionHeaderTextView: TextView = rootView.findViewById(R.id.section_header)
}
