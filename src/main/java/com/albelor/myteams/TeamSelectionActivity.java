/*
 * Hosts TeamsListFragment for picking teams and passes it a search filter taken from the launching
 * intent. handleIntent writes the query into the single bundle field. onCreate hands that bundle
 * to the fragment as its arguments on first creation, and onNewIntent updates it later. The
 * activity closes when the fragment reports back through teamSelectionDone.
 */
package com.albelor.myteams;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.albelor.takedownlive.R;

public class TeamSelectionActivity extends AppCompatActivity implements TeamsListFragment.OnTeamListFragmentListener {
    private static final String TAG = "TeamSelectionActivity";
    /**
     * Every handleIntent call reuses this object and returns it.
     */
    private Bundle bundle = new Bundle();

    /**
     * Writes the search query, or null when the intent is not a search, into the shared bundle
     * under "filter".
     */
    private Bundle handleIntent(Intent intent) {
        Log.d(TAG, "handleIntent intent =" + intent + "; intent.getAction()=" + intent.getAction());
        String search_string;
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            search_string = intent.getStringExtra(SearchManager.QUERY);
        } else {
            search_string = null;
        }
        // The key is always written, with null for a non-search intent, so a later plain intent
        // replaces an earlier query.
        bundle.putString("filter", search_string);
        return bundle;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent entered");
        super.onNewIntent(intent);
        // Only the field changes here; no fragment is told about the new filter.
        bundle = handleIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate entered" );
        setContentView(R.layout.activity_team_selection);
        // On recreation the fragment manager restores the fragment itself, so adding it only on
        // first creation avoids a second copy.
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            TeamsListFragment teamsListFragment = new TeamsListFragment();

            bundle = handleIntent(intent);
            teamsListFragment.setArguments(bundle);

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                            .replace(R.id.container, teamsListFragment)
                            .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void teamSelectionDone() {
        Log.d(TAG, "teamSelectionDone entered");
        // Finishing returns the user to whichever screen launched team selection.
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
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
    public void onDestroy() {
        super.onDestroy();
    }
}
