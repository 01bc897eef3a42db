/*
 * Binds TVTeam items to rows that show the name with its short name, the state, and a logo loaded
 * from Firebase Storage, and turns the list view's checked rows into one unfollow request. getView
 * reuses recycled rows through the fragment's ViewHolder. sort reorders whatever list it is given
 * in place, so the caller must pass the list given to the constructor for the rows to change
 * order.
 */
package com.albelor.myteams;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.storage.StorageReference;
import com.albelor.firebase.FirebaseConstants;
import com.albelor.firebase.SettingsService;
import com.albelor.firebasedatamodel.TVTeam;
import com.albelor.general.GlideApp;
import com.albelor.takedownlive.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MyTeamsAdapter extends ArrayAdapter<TVTeam> {
    String TAG = "MyTeamsAdapter";

    public MyTeamsAdapter(List<TVTeam> list, Context context) {
        // Resource id 0 is never used for inflation, because getView inflates its own layout.
        super(context, 0, list);
    }

    public void sort(List<TVTeam> teamList) {
        // Orders by name ignoring case, then by state. If either name is null the names count as
        // equal and the states decide; if either state is null the pair is equal. For example
        // "north" against "North" gives 0, and states "OH" and "PA" then put OH first.
        Collections.sort(teamList, (team1, team2) -> {
            int ret = 0;

            // compare team names
            if (team1.getName() != null & team2.getName() != null) {
                ret = team1.getName().compareToIgnoreCase(team2.getName());
            }
            if (ret != 0) {
                return ret;
            }

            // compare states
            if (team1.getState() != null & team2.getState() !=null) {
                return team1.getState().compareToIgnoreCase(team2.getState());
            }

            return 0;
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // get data item
        MyTeamsFragment.ViewHolder viewHolder;

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Inflating with the parent but with attachToRoot false gives the row the list's
            // layout parameters without adding the row to the parent here.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.team_list_item2, parent, false);

            // Find the views and put them on the holder
            viewHolder = new MyTeamsFragment.ViewHolder();
            viewHolder.mTeamNameView = convertView.findViewById(R.id.textTeamName);
            viewHolder.mTeamStateView = convertView.findViewById(R.id.textTeamState);
            viewHolder.mTeamLogoImage = convertView.findViewById(R.id.imageTeamLogo);

            // make sure the text is black
            viewHolder.mTeamNameView.setTextColor(Color.BLACK);
            viewHolder.mTeamStateView.setTextColor(Color.BLACK);
            // make sure we don't change the size of the state if the user makes it larger
            viewHolder.mTeamStateView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

            // Keeping the holder on the view lets a recycled row skip the findViewById lookups.
            convertView.setTag(viewHolder);
        } else {
            // View recycled so just get the view holder again
            viewHolder = (MyTeamsFragment.ViewHolder) convertView.getTag();
        }

        // Populate the views with current item's data
        TVTeam team = getItem(position);
        if (team == null) return convertView;

        String teamNameString = team.getName() + " (" + team.getShortName() + ")";
        viewHolder.mTeamNameView.setText(teamNameString);
        viewHolder.mTeamStateView.setText(team.getState());

        // A null reference makes Glide show the fallback image and a failed download shows the
        // error image, and both are nologo. Loading into the same ImageView replaces any earlier
        // request made for that recycled row.
        StorageReference storageReference = null;
        if (team.getLogo() != null) {
            storageReference = FirebaseConstants.storageRef().child(team.getLogo());
        }
        GlideApp.with(getContext())
                .load(storageReference)
                .fallback(R.drawable.nologo)
                .error(R.drawable.nologo)
                .into(viewHolder.mTeamLogoImage);

        // Return the completed view to render on screen
        return convertView;
    }

    public void removeSelectedTeams(Activity activity, ListView listView) {
        Log.d(TAG, "removeSelectedTeams method called");

        Set<String> teamsToUnfollow = new HashSet<>();
        // Checked positions come from the list view, not the adapter, and are looked up by index
        // for each row the adapter holds.
        SparseBooleanArray listViewChecked = listView.getCheckedItemPositions();
        TVTeam currentTeam;

        for (int i = 0; i < getCount(); i++) {
            if (listViewChecked.get(i)) {
                currentTeam = getItem(i);
                // A null item ends the method before any unfollow call is made.
                if (currentTeam == null) return;

                teamsToUnfollow.add(currentTeam.getTeamId());
            }
        }
        // All ids go in one call, and the set drops repeated ids. The adapter's own items are left
        // unchanged here.
        SettingsService.getInstance(activity).unfollowTeams(teamsToUnfollow);
    }
}
