/*
 * Holds the database key names and builds the Firebase Storage and Realtime Database references
 * the app reads. Every database reference starts at the FIREBASE_NODE root, so users, teams and
 * matches all sit under one top-level node.
 */
package com.albelor.firebase

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

object FirebaseConstants {

    private const val USE_EMULATOR = false
    /**
     * Root path shared by dbRefUsers, teamDbRef and matchesRef, so changing it moves all three
     * trees at once.
     */
    private const val FIREBASE_NODE = "live"

    /**
     * Child key names used below those trees; for example, MatchesService reads teamsFollowed
     * under a user and completed under matches.
     */
    const val TEAMS_FOLLOWED = "teamsFollowed"
    const val FOLLOWERS = "followers"
    const val IN_PROGRESS = "inprogress"
    const val COMPLETED = "completed"
    const val STARTED_AT = "startedAt"
    const val UPDATED_AT = "updatedAt"
    const val TEAM_NAME = "name"

    const val NOTIFICATION_TOKEN = "notificationToken"
    const val SEND_MATCH_START_NOTIFICATION = "sendMatchStartNotification"
    const val SEND_MATCH_END_NOTIFICATION = "sendMatchEndNotification"

    //firebase storage and database refs
    @JvmStatic
    fun storageRef(): StorageReference = FirebaseStorage.getInstance().reference.child("Takedown LIVE Logos/")
    @JvmStatic
    fun dbRefUsers(): DatabaseReference =  FirebaseDatabase.getInstance().getReference(FIREBASE_NODE).child("users")
    @JvmStatic
    fun teamDbRef(): DatabaseReference =  FirebaseDatabase.getInstance().getReference(FIREBASE_NODE).child("teams")
    @JvmStatic
    fun matchesRef(): DatabaseReference = FirebaseDatabase.getInstance().getReference(FIREBASE_NODE).child("matches")
    
}
