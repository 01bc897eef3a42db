/*
 * Groupie row that shows one line of heading text in the section header layout, written into
 * SectionViewHolder's header TextView on each bind.
 */
package com.albelor.scores

import android.view.View
import com.albelor.takedownlive.R
import com.xwray.groupie.Item

class MainSeperatorItem(var text: String) : Item<SectionViewHolder>() {

    override fun createViewHolder(itemView: View): SectionViewHolder {
        return SectionViewHolder(itemView)
    }

    override fun bind(textViewHolder: SectionViewHolder, position: Int) {
        textViewHolder.sectionHeaderTextView.text = text
    }

    override fun getLayout(): Int {
        return R.layout.fragment_match_section_headers
    }
}
