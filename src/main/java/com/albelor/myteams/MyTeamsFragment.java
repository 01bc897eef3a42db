/*
 * Shows the user's followed teams and lets the user long-press to select several and unfollow them
 * from a contextual action bar. The adapter is built once in onCreate over mMyTeams, attached to
 * the list in onViewCreated, and filled by a TeamsService listener that loadData registers.
 * onResume registers that listener only when hasAuthentication, set by newInstance, is true and
 * hasListener is still false. Each update replaces, sorts and redraws the whole list.
 */
package com.albelor.myteams;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.albelor.firebase.TeamsService;
import com.albelor.firebasedatamodel.TVTeam;
import com.albelor.takedownlive.R;

import java.util.ArrayList;
import java.util.List;

public class MyTeamsFragment extends ListFragment {

    final static String TAG = "MyTeamsFragment";

    /**
     * This is the backing list handed to the adapter. loadData sorts it directly, so it must stay
     * the adapter's list.
     */
    private final List<TVTeam> mMyTeams = new ArrayList<>();
    private MyTeamsAdapter mMyTeamsListAdapter;
    private ListView mMyTeamsListView;
    /**
     * Row view cache that MyTeamsAdapter fills and stores as each row's tag.
     */
    static class ViewHolder {
        TextView mTeamNameView;
        ImageView mTeamLogoImage;
        TextView mTeamStateView;
    }

    /**
     * Set only in loadData and never reset in this class, so once the listener is registered,
     * later resumes do not add another one.
     */
    boolean hasListener = false;
    public boolean hasAuthentication = false;

    public static MyTeamsFragment newInstance(boolean hasAuth) {
        MyTeamsFragment myTeamsFragment = new MyTeamsFragment();
        // The flag is stored only in the field, not in the fragment arguments.
        myTeamsFragment.hasAuthentication = hasAuth;
        return myTeamsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate method called" );
        // The adapter is created before the view exists, so the listener callback that loadData
        // registers after onCreate has an adapter to fill. It is built with the application
        // context.
        mMyTeamsListAdapter = new MyTeamsAdapter(mMyTeams, requireActivity().getApplicationContext());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView called");
        return inflater.inflate(R.layout.my_teams_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated entered");
        // The layout must contain a ListView with the android.R.id.list id, or setAdapter on the
        // next line fails.
        mMyTeamsListView = view.findViewById(android.R.id.list);
        mMyTeamsListView.setAdapter(mMyTeamsListAdapter);
        // In multiple-modal mode a long press starts the action mode, and check changes are routed
        // to the listener below.
        mMyTeamsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mMyTeamsListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears the checks whenever the action bar closes, whether by delete or by back,
                // so the next selection starts empty.
                mMyTeamsListView.clearChoices();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                requireActivity().getMenuInflater().inflate(R.menu.delete_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false means the menu needs no update after it is created.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.item_delete) {
                    // The checked rows are read before mode.finish clears them through
                    // onDestroyActionMode. Swapping these two calls would unfollow nothing.
                    mMyTeamsListAdapter.removeSelectedTeams(requireActivity(), mMyTeamsListView);
                    mode.finish();
                }
                return true;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                int count = mMyTeamsListView.getCheckedItemCount();
                // For example, three checked rows show the title "3 selected".
                mode.setTitle(count + " selected");
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume called with authentication " + hasAuthentication + " and hasListener " + hasListener );
        if (hasAuthentication && !hasListener) loadData();
    }

    public void loadData() {
        Log.d(TAG, "loadData called with authentication " + hasAuthentication + " and hasListener " + hasListener );
        TeamsService ts = TeamsService.getInstance(requireActivity());
        hasListener = true;

        ts.listenToMyTeams(teams -> {
            Log.d (TAG, "got count of teams " + teams.size());
            // clear and addAll already notify by default, but sort then reorders mMyTeams behind
            // the adapter, so the explicit notify is what shows the new order.
            mMyTeamsListAdapter.clear();
            mMyTeamsListAdapter.addAll(teams);
            mMyTeamsListAdapter.sort(mMyTeams);
            mMyTeamsListAdapter.notifyDataSetChanged();
        });
    }

    /**
     * This lifecycle override and the ones after it only defer to the superclass.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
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

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
