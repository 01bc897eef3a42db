/*
 * A Groupie list item that shows one line of text in the fragment_no_matches layout through
 * NoMatchesViewHolder.
 */
package com.albelor.scores

import android.view.View
import com.albelor.takedownlive.R
import com.xwray.groupie.Item

class NoMatchesItem(var text: String) : Item<NoMatchesViewHolder>() {

    override fun createViewHolder(itemView: View): NoMatchesViewHolder {
        return  NoMatchesViewHolder(itemView)
    }

    override fun bind(textViewHolder: NoMatchesViewHolder, i: Int) {
        // The text is set on every bind, so a reused holder always shows this item's text.
        textViewHolder.sectionHeaderTextView.setText(text)
    }


    override fun getLayout(): Int {
        return R.layout.fragment_no_matches
    }

}
