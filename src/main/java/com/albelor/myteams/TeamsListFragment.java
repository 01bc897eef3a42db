package com.albelor.myteams;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;

import com.google.firebase.storage.StorageReference;
import com.albelor.firebase.FirebaseConstants;
import com.albelor.firebase.SettingsService;
import com.albelor.firebase.TeamsService;
import com.albelor.firebasedatamodel.TVTeam;
import com.albelor.general.GlideApp;
import com.albelor.general.Utilities;
import com.albelor.takedownlive.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// The attaching context must implement TeamsListFragment.OnTeamListFragmentListener,
// which is called back once the team selection is done.

public class TeamsListFragment extends ListFragment {
    private static final String TAG = "TeamsListFragment";
    private Activity mActivity;
    private RadioGroup radioGroup;
    private Context appContext;
    private TeamsListAdapter mTeamsListAdapter;
    private SearchView searchView;
    private ListView mListView;
    private TextView mEmptyView;
    private final List<TVTeam> mTeams = new ArrayList<>();
    private final List<TVTeam> mTeamsUnfiltered=new ArrayList<>();
    private OnTeamListFragmentListener mListener;
    TeamsFilter mTeamsFilter;

    public static TeamsListFragment newInstance() {
        return new TeamsListFragment();
    }

    /**
     * The framework calls this method when creating the fragment.
     *
     * @param savedInstanceState: If the fragment is being re-initialized from a
     *                            previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create a TeamsListAdapter to map each item of the teams list onto a view
        Log.d(TAG, "entering onCreate");
        this.mActivity= getActivity();

        // Create custom adapter to display the list items
        mTeamsListAdapter = new TeamsListAdapter(appContext, mTeams);
        setHasOptionsMenu(true);
    }
    /**
     * Create the fragment's view hierarchy: the multiple-choice team list, the
     * empty view and the radio group selecting whether to filter by team or state.
     *
     * @param inflater:           The LayoutInflater object that can be used to inflate
     *                            any views in the fragment.
     * @param container:          This is the parent view that the fragment's UI should
     *                            be attached to. The fragment should not add the view
     *                            itself, but this can be used to generate the
     *                            LayoutParams of the view.
     * @param savedInstanceState: If non-null, this fragment is being re-constructed
     *                            from a previous saved state as given here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view;
        view = inflater.inflate(R.layout.fragment_team_selection, container, false);
        Log.d(TAG, "onCreateView called");
        // Get the ListView that was defined in the layout by ID, grab the list
        // right from the layout
        mListView = view.findViewById(android.R.id.list);
        mListView.setAdapter(mTeamsListAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The filter reads mTeamsUnfiltered and writes mTeams, so these two lists must stay
        // separate objects.
        mTeamsFilter=new TeamsFilter(mTeamsUnfiltered,mTeamsListAdapter,mListView);

        mEmptyView = view.findViewById(android.R.id.empty);
        radioGroup=view.findViewById(R.id.type_radio_group);
        // Changing between team and state search runs the current query again, so the list matches
        // the new field at once.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Before the options menu is built there is no query to run again.
            if (searchView!=null)
                mTeamsFilter.filter(this.searchView.getQuery());
        });
        return view;
    }

    /**
     *  onResume is invoked when the fragment resumes activity (when we return
     *  to the fragment).  We should make sure the device has a connection so
     *  that the list view isn't blank.  If no connection, display a message.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume called...");
        Log.d(TAG,"Id reference for mListView "+mListView.getId());
        Log.d(TAG,"Id reference for mEmptyView "+mEmptyView.getId());
        Log.d(TAG,"Adapter name for mListView "+mListView.getAdapter());
        // Set the text for the empty view depending whether or not we have an
        // internet connection.
        if (Utilities.connectedToInternet(appContext)) {
            mEmptyView.setText(R.string.getting_teams);
        } else {
            mEmptyView.setText(R.string.no_internet_connection);
            Utilities.showSimpleOKAlert(this.mActivity,
                    "There is no internet connection. The list of teams may be incomplete.");
        }
        //look for a filter passed in arguments
        String filter=null;
        // A "filter" argument, if given, is applied each time the fragment resumes.
        Bundle args=super.getArguments();
        if (args!=null)
            filter=args.getString("filter");
        if (filter!=null) {
            mTeamsFilter.filter(filter);
        }
    }
    /**
     * Initialize the dashboard menu.  onCreateOptionsMenu is called once when the menu
     * is first created.  Add the teams list items to the menu
     *
     * @param menu:     The options menu in which you place your items.
     * @param inflater: A MenuInflater for inflating menu items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu entered");
        inflater.inflate(R.menu.teamslist_menu, menu);

        //make the search icon white
        Drawable drawable = menu.findItem(R.id.search).getIcon();
        if(drawable != null) {
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
        // Add in the item for Accept button
        MenuItem menuItem = menu.add(0, //group
                R.id.menu_accept, //id
                0,  //order
                R.string.menu_accept); //title
        menuItem.setIcon(R.drawable.ic_action_accept);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        final SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        // The accept item is added in code, while the search item comes from the menu resource.
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(mActivity.getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Log.d(TAG, "onQueryTextSubmit called " + query);
                    // Returning false leaves submit to the SearchView's default handling;
                    // filtering already happens as the text changes.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    Log.d(TAG, "onQueryTextChange called " + newText);
                    mTeamsFilter.filter(newText);
                    // Returning true marks the change as handled here, with no further default
                    // action.
                    return true;
                }
            });
        }

    }

    /**
     * Respond to menu item selections
     * @param item:  The menu item selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected entered");
        boolean result =true;
        if (item.getItemId() == R.id.menu_accept) {
            Set<String> teamIds = new HashSet<>();

            // Retrieve which items are selected
            Set<TVTeam> tvTeams=mTeamsFilter.selectedObjects;
            // The teams shown now count only if they are checked now.
            tvTeams.removeAll(mTeams);
            SparseBooleanArray checked = mListView.getCheckedItemPositions();
            // Add all of the selected team object IDs
            for (int i = 0; i < mTeamsListAdapter.getCount(); ++i) {
                if ( checked.get(i)) {
                    TVTeam tTeam = mTeamsListAdapter.getItem(i);
                    if (tTeam != null){
                        tvTeams.add(tTeam);
                    }
                }
            }
            // Store the list of checked items
            for (TVTeam team:tvTeams) {
                teamIds.add(team.getTeamId());
            }
            SettingsService.getInstance(requireActivity())
                    .followTeams(teamIds);

            // The host is told only after the followed teams have been handed to SettingsService.
            mListener.teamSelectionDone();
        } else {
            result= super.onOptionsItemSelected(item);
        }
        return result;
    }
    /**
     * onAttach is called when the fragment is "attached" to an activity (Context).
     * We need to keep a reference to the activity that has called us so that we can
     * implement it's callback method.  The calling activity must also implement
     * OnTeamListFragmentListener.
     *
     * @param context: The activity that has created the fragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach entered");
        appContext=context;
        // The team listener is registered on attach and removed in onDetach. Each update replaces
        // the whole list rather than merging it.
        TeamsService.getInstance(requireActivity()).listenToAllTeams(
            teamList -> {
                    mTeams.clear();
                    // The filter reads mTeamsUnfiltered on its worker thread, holding its lock.
                    synchronized (mTeamsUnfiltered) {
                        mTeamsUnfiltered.clear();
                        // Clearing and refilling the adapter also refills mTeams, because the
                        // adapter was built on that list; mTeamsUnfiltered keeps its own full copy
                        // for the filter.
                        mTeamsListAdapter.clear();
                        mTeamsListAdapter.addAll(teamList);
                        mTeamsUnfiltered.addAll(teamList);
                    }
                    // Passing mTeams sorts the adapter's backing list in place, so the rows appear
                    // in the sorted order.
                    mTeamsListAdapter.sort(mTeams);
                    mTeamsListAdapter.notifyDataSetChanged();
                    // Once data has arrived, an empty list can only mean that nothing matches the
                    // filter.
                    mEmptyView.setText(R.string.no_teams_match_that_search_filter);
            });

        try {
            // The host must implement OnTeamListFragmentListener. Otherwise attach fails at once
            // instead of failing later when Accept is pressed.
            mListener = (OnTeamListFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context
                    + " must implement OnTeamListFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach entered");
        mListener = null;
        // Remove the persistent listener
        TeamsService.getInstance(requireActivity()).removeAllTeamsListener();
    }
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)  {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * This interface must be implemented by activities that contain this fragment
     * to allow an interaction in this fragment to be communicated to the activity
     * and potentially other fragments contained in that activity.
     */
    public interface OnTeamListFragmentListener {
        void teamSelectionDone();
    }
    /**
     * This is our TeamsListAdapter class, built to populate the views in the teams
     * list.
     */
    public class TeamsListAdapter extends ArrayAdapter<TVTeam> {
        private static final String TAG = "TeamsListAdapter";
        public TeamsListAdapter(Context context, List<TVTeam> myTeams) {
            super(context, 0, myTeams);
        }

        // This method sorts the Teams List in alphabetical order
        public void sort(List<TVTeam> teams) {
            // Teams are ordered by name ignoring case. Equal names are then ordered by state, but
            // only when both states are non-null.
            Collections.sort(teams, (team1, team2) -> {
                int result;
                result = team1.getName().compareToIgnoreCase(team2.getName());
                // The non-short-circuit & evaluates every part, which is harmless because the
                // getState calls cannot fail.
                if (result == 0  &
                        ((team1.getState() != null) & (team2.getState() != null)))
                    result = team1.getState().compareToIgnoreCase(team2.getState());
                return result;
            });
        }

        // Here's the meat of the TeamsListAdapter.  We need a getView() to return
        // the View for each item in the list.
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;

            // A recycled row keeps its ViewHolder in its tag, so findViewById runs only when a row
            // is first inflated.
            if (convertView == null) {
                // If convertView is null, then we need to create
                // a new view using our ListView item layout,
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.team_list_item2, parent, false);
                // Now we have a view, obtain references to the TextViews.
                holder=new ViewHolder();
                holder.mTeamNameView = convertView.findViewById(R.id.textTeamName);
                holder.mTeamStateView = convertView.findViewById(R.id.textTeamState);
                holder.mTeamLogoImage = convertView.findViewById(R.id.imageTeamLogo);
                convertView.setTag(holder);
            } else {
                holder=(ViewHolder)convertView.getTag();
            }
            // Get the data item for this position from the teams list.
            TVTeam tvTeam = getItem(position);
            String teamName, teamState;

            // For example, name "Eagles" and short name "EAG" are shown as "Eagles (EAG)".
            teamName = tvTeam.getName()+" ("+tvTeam.getShortName()+")";
            teamState = tvTeam.getState();

            holder.mTeamNameView.setText(teamName);
            holder.mTeamStateView.setText(teamState);
            holder.mTeamNameView.setTextColor(Color.BLACK);
            holder.mTeamStateView.setTextColor(Color.BLACK);
            // The state text size is set in points, not scaled pixels.
            holder.mTeamStateView.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);


            // A team with no logo loads a null reference, which makes Glide show the fallback
            // image; a failed load shows the same image through error.
            StorageReference reference=null;
            String logo=tvTeam.getLogo();
            if (logo!=null){
                // Create a storage reference from our app
                // no description ref, use drawable.nologo
                reference=FirebaseConstants.storageRef().child(logo);
            }

            GlideApp.with(getContext())
                    .load(reference)
                    .fallback(R.drawable.nologo)
                    .error(R.drawable.nologo)
                    .into(holder.mTeamLogoImage);

            return convertView;
        }
    }

    private static class ViewHolder {
        TextView mTeamNameView;
        TextView mTeamStateView;
        ImageView mTeamLogoImage;
    }

    class TeamsFilter extends Filter {
        List<TVTeam> originalList;
        TeamsListAdapter adapter;
        ListView listView;
        Set<Integer> checkedPositions = new HashSet<>();
        Set<TVTeam> selectedObjects = new HashSet<>();

        TeamsFilter(List<TVTeam> originalList, TeamsListAdapter adapter, ListView listView) {
            super();
            this.originalList = originalList;
            this.adapter = adapter;
            this.listView = listView;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Log.d(TAG, "performFiltering entered");
            FilterResults results = new FilterResults();
            // This runs on the filter's worker thread: the list view and the checks are read on
            // the main thread in publishResults, and originalList only under its lock.
            List<TVTeam> filteredList;
            synchronized (originalList) {
                // Work on a copy so that removing non-matching teams leaves originalList (the full
                // unfiltered list) unchanged for later queries.
                filteredList = new ArrayList<>(originalList);
                // A null or empty query keeps every team.
                if (constraint != null && constraint.length() != 0) {
                    // remove entries that do not meet the filter
                    for (TVTeam team : originalList) {

                        String name = team.getName();
                        String state = team.getState();
                        // Teams with no name or state are matched against "?", so the comparisons
                        // below never see null.
                        if (name == null)
                            name = "?";
                        if (state == null)
                            state = "?";
                        // The radio group decides which field the query is matched against. If
                        // neither button is checked, no team is removed.
                        int checkedId=radioGroup.getCheckedRadioButtonId();
                        if (checkedId == R.id.team_radio_button) {
                            // Matching is a case-insensitive substring test; for example the query
                            // "hawk" keeps a team named "Seahawks".
                            if (!name.toLowerCase().contains(constraint.toString().toLowerCase()))
                                filteredList.remove(team);
                        } else if (checkedId == R.id.state_radio_button) {
                            if (!state.toLowerCase().contains(constraint.toString().toLowerCase()))
                                filteredList.remove(team);
                        }
                    }
                }
            }
            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Log.d(TAG, "publishResults entered");
            // Keep track of which items were previously checked
            checkedPositions.clear();
            // Checked positions are read here, on the main thread, and turned into teams before
            // the list is replaced.
            SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
            Log.d(TAG, "checkedItems is " + checkedItems);
            for (int i = 0; i < checkedItems.size(); i++) {
                if (checkedItems.valueAt(i)) {
                    checkedPositions.add(checkedItems.keyAt(i));
                }
            }
            Log.d(TAG, "checkedPositions is " + checkedPositions);
            // The teams shown now stay selected only if they are checked now.
            selectedObjects.removeAll(mTeams);
            // Copy over checked items to selectedObjects
            for (Integer checkedItem :checkedPositions) {
                listView.setItemChecked(checkedItem,false);
                // A position past the end of mTeams is skipped rather than mapped.
                if (checkedItem< mTeams.size()) {
                    TVTeam team = mTeams.get(checkedItem);
                    Log.d(TAG, "selected team "+team.getName());
                    selectedObjects.add(team);
                }
            }
            // mTeams is the adapter's backing list, so changing it and calling
            // notifyDataSetChanged is how the filtered teams reach the ListView.
            mTeams.clear();
            mTeams.addAll((List<TVTeam>) results.values);
            adapter.notifyDataSetChanged();

            //Make sure previously selected teams are displayed selected
            for (TVTeam selectedTeam:selectedObjects){
                // indexOf finds the team by TVTeam.equals, so a team is found again only if equals
                // matches it against the new list entries.
                int pos = mTeams.indexOf(selectedTeam);
                if (pos >= 0) {
                    Log.d(TAG, "selected object "+selectedTeam.getName());
                    listView.setItemChecked(pos, true);
                }
            }
        }
    }
}
