/*
 * Hosts three swipeable pages (My Teams, Scores, Settings) in a ViewPager2 kept in step with a
 * bottom navigation bar, and switches the action bar and floating button for each page. On create
 * it signs in to Firebase with build-configured credentials if no user is cached, then runs user
 * setup and marks the pager adapter as authenticated, which the adapter forwards to the My Teams
 * page. Unless SettingsService says it already asked, a dialog offers notifications, requesting
 * the runtime permission on newer Android versions and fetching a messaging token. The selected
 * page index is written to SettingsService when state is saved and read back in onCreate.
 */
package com.albelor.takedownlive;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.albelor.firebase.FirebaseMessagingService;
import com.albelor.firebase.SettingsService;
import com.albelor.myteams.MyTeamsFragment;
import com.albelor.myteams.TeamSelectionActivity;
import com.albelor.scores.ScoresRecyclerFragment;
import com.albelor.settings.SettingsFragment;

public class MainActivity extends AppCompatActivity {

    private static final boolean clearIdsOnStart = false;
    BottomNavigationView bottomNavigation; // lower navigation bar
    private static final String TAG = "MainActivity";
    /**
     * Sign-in credentials come from the generated build configuration, so they are fixed at build
     * time.
     */
    private static final String kFirebaseEmail = BuildConfig.EMAIL;
    private static final String kFirebasePassword = BuildConfig.PASSWORD;

    /**
     * Key string for team object ids; this class only declares it.
     */
    public static final String TEAM_OBJECT_IDS = "TeamObjectIds";

    /**
     * Created in onCreate before sign-in starts, so both the immediate branch and the later login
     * callback can set its authentication flag.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager2 mViewPager;
    private FloatingActionButton fab;
    private ActionBar actionBar;

    FirebaseAuth auth;

    private void notifyUser(String message) {
        // Toast is easy to use - but messages should be short
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG,"onCreate");
        super.onCreate(savedInstanceState);

        SettingsService settings = SettingsService.getInstance(this);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), getLifecycle());

        auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null) {
            // No previous user, sign in using the supplied credentials
            Log.d(TAG, "No current user for Firebase DB");
            // Sign-in is asynchronous: onCreate goes on to build the pager before the result
            // arrives, so My Teams may first be created unauthenticated and only updated later
            // through setHasAuthentication. The listener is scoped to this activity, so the Tasks
            // library removes it when the activity stops.
            auth.signInWithEmailAndPassword(kFirebaseEmail, kFirebasePassword)
                    .addOnCompleteListener(this, (Task<AuthResult> task) -> {
                        // On failure the adapter keeps its false flag and user setup is skipped.
                        if (!task.isSuccessful()) {
                            notifyUser("Login to Takedown Live database failed");
                            Log.d(TAG, "Login to Takedown Live database failed");
                        }
                        else {
                            notifyUser("Login Successful");
                            Log.d(TAG, "Firebase DB user logged in: " + auth.getCurrentUser());

                            // Logged in: set up the user
                            settings.setupOrMigrateUser();
                            // Runs after setupOrMigrateUser, so the pages are only told they are
                            // authenticated once the user is set up.
                            mSectionsPagerAdapter.setHasAuthentication(true);
                        }
                    });
        } else {
            // A user cached from an earlier run skips sign-in, and setup runs synchronously here
            // instead of in a callback.
            Log.d(TAG, "Have a current Firebase DB user: " + auth.getCurrentUser());
            settings.setupOrMigrateUser();
            mSectionsPagerAdapter.setHasAuthentication(true);
        }

        // If user hasn't been asked for notifications permission...
        if (!settings.hasRequestedNotifications()) {
            // Show a dialog. If user hits accept, notification permission is requested. If user rejects, they can
            // configure notifications later in Settings.

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("\"Takedown LIVE\" Would Like to Send You Notifications");
            builder.setMessage("Notifications can be configured in settings");
            builder.setNegativeButton("Reject Notifications", null);
            builder.setPositiveButton("Accept Notifications", (DialogInterface dialog, int which) -> {
                Log.d(TAG, "user has accepted notifications");
                askNotificationPermission();
                // The token is requested whether or not the permission is granted; below API 33 no
                // prompt appears, so this is the only request. On 33 and above the launcher
                // callback asks for it again once granted.
                FirebaseMessagingService.getToken(this);
            });
            AlertDialog dialog = builder.create();
            dialog.show();

            // Set right after the dialog is shown, before any button is pressed, so leaving the
            // dialog without choosing still counts as asked.
            settings.setHasRequestedNotifications(true);
        }

        // The layout must be inflated before the findViewById calls below.
        setContentView(R.layout.activity_main);

       actionBar = getSupportActionBar();

        // Tab Setup:
        fab = findViewById(R.id.fab);
        // The method reference passes the clicked view to fabClick.
        fab.setOnClickListener(this::fabClick);

        mViewPager = findViewById(R.id.pager);
        bottomNavigation = findViewById(R.id.bottom_navigation);

        // Registered before the adapter and start page are set, so a page change made by
        // setCurrentItem below is already seen here.
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The navigation bar shows the page's item, also for a restored page or a swipe.
                bottomNavigation.getMenu().getItem(position).setChecked(true);
                if (position == 0) {
                    // [My Teams] select
                    // change title bar
                    setMyTeamsActionBar();

                } else if (position == 1) {
                    // [Scores] selected
                    // change title bar
                    setScoresActionBar();

                } else {
                    // [Settings] selected
                    // change action bar title
                    setSettingsActionBar();
                }
            }
        });

        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Restores the page stored by onSaveInstanceState; the stored value is expected to be one
        // of 0, 1 or 2.
        int lastSelectedBottomNavigationPosition = SettingsService.getInstance(this).getBottomNavigationPosition();
        mViewPager.setCurrentItem(lastSelectedBottomNavigationPosition);

        // Bottom Nav View Item Selection:
        // Menu items map to the same page positions as createFragment: My Teams is 0, Scores is 1
        // and Settings is 2. Returning true lets the navigation bar show the tapped item as
        // selected.
        bottomNavigation.setOnItemSelectedListener(item -> {

            int itemID = item.getItemId();

            // [My Teams] select
            if (itemID == R.id.my_teams_nav) {
                mViewPager.setCurrentItem(0, true); // smooth scroll to tab position 0
            // [Scores] select
            } else if (itemID == R.id.scores_nav) {
                mViewPager.setCurrentItem(1, true); // smooth scroll to tab position 1
            } else if (itemID == R.id.settings_nav) {
                mViewPager.setCurrentItem(2, true); // smooth scroll to tab position 2
            }
            return true;
        });

    }

    /**
     * Only delegates to the superclass, so view inflation is unchanged.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    // FabClick: open Team Selection Screen
    void fabClick(View view) {
        Log.d(TAG, "~~~~~~" + mViewPager.getCurrentItem());
        // The team picker is started without waiting for a result.
        Intent intent = new Intent(this, TeamSelectionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Switches back to plain title mode, undoing the custom view the Scores page installs, and
     * shows the floating button only on this page.
     */
    void setMyTeamsActionBar() {
        actionBar.setTitle("My Teams");
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
        fab.show();
    }

    /**
     * Hides the title and inflates the live-scores custom view each time this page is selected,
     * then wires its info button to open a web page through an ACTION_VIEW intent.
     */
    void setScoresActionBar() {
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_live_scores);
        ImageButton infoButton = actionBar.getCustomView().findViewById(R.id.info_button);
        infoButton.setOnClickListener((View v) -> {
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.scores.example/live-info"));
            startActivity(launchBrowser);
        });

        fab.hide();
    }

    /**
     * Same title mode as My Teams, but the floating button stays hidden.
     */
    void setSettingsActionBar() {
        actionBar.setTitle("Settings");
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
        fab.hide();
    }

    /**
     * Registered in a field initializer, so it happens while the activity is constructed; the
     * Activity Result API requires registration before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // A denial is ignored here.
                if (isGranted) {
                    // Notification permission granted
                    FirebaseMessagingService.getToken(this);
                }
            });

    /**
     * Older versions need no runtime grant for notifications, so nothing is launched there.
     */
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "Entering onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Entering onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "Entering onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "Entering onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Entering onDestroy");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState executed");
        SettingsService settings = SettingsService.getInstance(this);
        // Writes the current page to SettingsService rather than only to outState, so onCreate
        // reads it back through the same service.
        settings.setBottomNavigationPosition(mViewPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState executed");
    }

    /**
     * Supplies the three page fragments and keeps the most recently created My Teams fragment, so
     * the authentication flag can be pushed to it after it exists.
     */
    public static class SectionsPagerAdapter extends FragmentStateAdapter {

        private boolean hasAuthentication = false;
        private static final String TAG = "SectionsPagerAdapter";
        /**
         * Null until page 0 is first created; after that it holds the latest instance made by
         * createFragment.
         */
        private MyTeamsFragment myTeamsFragment;

        public SectionsPagerAdapter(@NonNull FragmentManager fm, Lifecycle lifecycle) {
            super(fm, lifecycle);
        }

        /**
         * This is where you provide the fragment associated with a specific page.
         */
        @Override
        public Fragment createFragment(int position) {
            Log.d(TAG, "getItem method called, (tabPosition) position= " + position + " isAuthenticated " + hasAuthentication);
            // Positions 0 and 1 get their own pages; every other position, in practice 2, gets
            // Settings.
            if (position == 0) {
                // The flag's value at creation time is passed in through newInstance; later
                // changes reach this fragment only through setHasAuthentication.
                myTeamsFragment = MyTeamsFragment.newInstance(hasAuthentication);
                return myTeamsFragment;
            } else if (position == 1) {
                return ScoresRecyclerFragment.newInstance();
            }
            return SettingsFragment.newInstance();
        }

        /**
         * Covers both orders: if sign-in finishes first, createFragment reads the stored flag; if
         * the fragment already exists, its field is set directly.
         */
        public void setHasAuthentication(boolean isAuthenticated) {
            this.hasAuthentication = isAuthenticated;
            if (myTeamsFragment != null) {
                myTeamsFragment.hasAuthentication = isAuthenticated;
            }
        }

        @Override
        public int getItemCount() {
            // Must match the three menu items and the positions handled in createFragment.
            return 3; // 3 sections/fragments
        }

    }

}
