/*
 * Keeps two live team lists from Firebase Realtime Database and pushes each change to a registered
 * listener: the teams the current user follows, and the named teams the user does not follow. On
 * every change to the user's followed-teams map, listenToMyTeams detaches the shared per-team
 * listener from the old ids, clears both followed lists, and reattaches it to each current id;
 * that listener then inserts or replaces one team at a time. The all-teams listener rebuilds its
 * list from the whole teams node, skipping ids in mMyTeamIds, so its result depends on which
 * followed ids have loaded. It relies on SettingsService.userId already being set.
 */
package com.albelor.firebase;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.albelor.firebasedatamodel.TVTeam;

import java.util.ArrayList;
import java.util.List;

public class TeamsService {
    private static final String TAG = "TeamsService";

    private final SettingsService settings;

    /**
     * The same mutable list is handed to the listener on every change, so receivers see later
     * edits unless they copy it.
     */
    private final List<TVTeam> mMyTeams = new ArrayList<>();
    /**
     * Ids that currently have myTeamsValueEventListener attached; filled as listeners are
     * attached, not when team data arrives.
     */
    private final List<String> mMyTeamIds = new ArrayList<>();

    TeamsListener myTeamsListener;
    /**
     * One listener instance is shared by every followed team's reference, and the snapshot key
     * tells which team an event is about.
     */
    ValueEventListener myTeamsValueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            Log.d(TAG, "got team data: " + dataSnapshot);

            String teamObjectId = dataSnapshot.getKey();

            // Drops an event for an id that is no longer followed, such as one delivered after the
            // id set was replaced, but still re-sends the current list.
            if (!mMyTeamIds.contains(teamObjectId)) {
                // No longer following the team
                // Notify the listener with the current list
                if (myTeamsListener != null) {
                    myTeamsListener.onTeamsChanged(mMyTeams);
                }
                return;
            }

            String teamName = (String)dataSnapshot.child(FirebaseConstants.TEAM_NAME).getValue();
            String teamShortName = (String)dataSnapshot.child("shortName").getValue();
            String teamState = (String)dataSnapshot.child("state").getValue();
            String logoURL = (String)dataSnapshot.child("logo").getValue();

            // A team without a name is treated as absent or deleted: it is not added, and an
            // earlier entry for it is dropped.
            if (teamName == null) {
                mMyTeams.removeIf(t -> teamObjectId.equals(t.getTeamId()));
                myTeamsListener.onTeamsChanged(mMyTeams);
                return;
            }

            TVTeam team = new TVTeam();
            team.setTeamId(teamObjectId);
            team.setName(teamName);
            team.setShortName(teamShortName);
            team.setState(teamState);
            team.setLogo(logoURL);

            // A linear scan by id: a match is replaced in place, so list order follows each team's
            // first arrival rather than its name.
            int existingTeamIndex = -1;
            for (int i = 0; i < mMyTeams.size(); i++) {
                if (team.getTeamId().equals(mMyTeams.get(i).getTeamId())) {
                    existingTeamIndex = i;
                }
            }
            if (existingTeamIndex >= 0) {
                mMyTeams.set(existingTeamIndex, team);
            } else {
                mMyTeams.add(team);
            }

            myTeamsListener.onTeamsChanged(mMyTeams);
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };

    private final List<TVTeam> mAllTeams = new ArrayList<>();
    TeamsListener allTeamsListener;

    ValueEventListener allTeamsValueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            Log.d(TAG, "got team data: " + dataSnapshot);

            // Cleared and rebuilt on each event, so the listener always gets the full list, in the
            // name order produced by the orderByChild query.
            mAllTeams.clear();
            for (DataSnapshot singleSnapshot : dataSnapshot.getChildren()) {
                String teamObjectId = singleSnapshot.getKey();

                if (!mMyTeamIds.contains(teamObjectId)) {
                    String teamName = (String) singleSnapshot.child(FirebaseConstants.TEAM_NAME).getValue();
                    String teamShortName = (String) singleSnapshot.child("shortName").getValue();
                    String teamState = (String) singleSnapshot.child("state").getValue();
                    String logoURL = (String) singleSnapshot.child("logo").getValue();

                    TVTeam team = new TVTeam();
                    team.setTeamId(teamObjectId);
                    team.setName(teamName);
                    team.setShortName(teamShortName);
                    team.setState(teamState);
                    team.setLogo(logoURL);
                    if (team.getName() != null) {
                        mAllTeams.add(team);
                    }
                }
            }
            // The listener is called once the whole list is built, also when it is empty.
            // Receivers get the same mutable list each time.
            if (allTeamsListener != null) {
                allTeamsListener.onTeamsChanged(mAllTeams);
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };

    public void listenToMyTeams(TeamsListener teamsListener) {
        myTeamsListener = teamsListener;

        // This path is built from settings.userId, so that id must already be set.
        FirebaseConstants.dbRefUsers().child(settings.userId).child(FirebaseConstants.TEAMS_FOLLOWED).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Log.d(TAG, "got data change for user");
                Log.d(TAG, dataSnapshot.toString());

                // remove all the previous listeners
                for (String teamId : mMyTeamIds) {
                    // Detaching uses every followed id, also a team whose data never arrived or
                    // had no name.
                    FirebaseConstants.teamDbRef().child(teamId).removeEventListener(myTeamsValueEventListener);
                }

                // The listener is told of an empty list before any per-team data arrives, so the
                // followed list refills one team at a time after every change.
                mMyTeams.clear();
                mMyTeamIds.clear();
                if (myTeamsListener != null) {
                    myTeamsListener.onTeamsChanged(mMyTeams);
                }

                // With no followed teams the node has no value, so the list stays empty and no
                // per-team listener is attached.
                if (dataSnapshot.getValue() == null) return;

                for (DataSnapshot singleSnapshot : dataSnapshot.getChildren()) {
                    // For each team that was in the data change
                    // Need to listen for changes to that team
                    String teamObjectId = singleSnapshot.getKey();
                    if (teamObjectId == null) continue;
                    // Each newly attached value listener fires soon with the team's current data,
                    // which is what fills mMyTeams again.
                    FirebaseConstants.teamDbRef().child(teamObjectId).addValueEventListener(myTeamsValueEventListener);
                    mMyTeamIds.add(teamObjectId);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.d(TAG, "database error");
                Log.d(TAG, databaseError.toString());
            }
        });
    }

    public void listenToAllTeams(TeamsListener teamsListener) {
        allTeamsListener = teamsListener;

        FirebaseConstants.teamDbRef().orderByChild(FirebaseConstants.TEAM_NAME).addValueEventListener(allTeamsValueEventListener);
    }

    /**
     * With the callback field cleared, any event still delivered rebuilds mAllTeams but notifies
     * no one.
     */
    public void removeAllTeamsListener() {
        allTeamsListener = null;
        FirebaseConstants.teamDbRef().removeEventListener(allTeamsValueEventListener);
    }

    public interface TeamsListener {
        void onTeamsChanged(List<TVTeam> teams);
    }

    // Singleton accessor:
    //   TeamsService.getInstance(activity).<non-static-method>
    private static volatile TeamsService instance;
    /**
     * The activity is only passed on to SettingsService.getInstance on first creation, and it is
     * used there only if SettingsService has no instance yet.
     */
    public static TeamsService getInstance(Activity activity) {
        if (instance == null) {
            synchronized (TeamsService.class) {
                if (instance == null) {
                    instance = new TeamsService(activity);
                }
            }
        }
        return instance;
    }

    private TeamsService(Activity activity) {
        settings = SettingsService.getInstance(activity);
    }
}
