package com.albelor.firebasedatamodel;

import com.google.firebase.database.DataSnapshot;

/**
 * One side of a match, read from the match's "wrestler" or "opponent" node.
 */
public class TVWrestler {
    private final String firstName;
    private final String lastName;
    private final String teamName;
    private final String teamShortName;
    private final long teamScore;
    private final String notation;

    /**
     * Package-private; every field goes through readString or readNumber, so no getter returns
     * null: a missing name is "" and a missing score 0.
     */
    TVWrestler(DataSnapshot snapshot) {
        firstName = TVMatch.readString(snapshot, "firstName");
        lastName = TVMatch.readString(snapshot, "lastName");
        teamName = TVMatch.readString(snapshot, "teamName");
        teamShortName = TVMatch.readString(snapshot, "teamShortName");
        teamScore = TVMatch.readNumber(snapshot, "teamScore").longValue();
        notation = TVMatch.readString(snapshot, "notation");
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getTeamName() {
        return teamName;
    }

    public String getTeamShortName() {
        return teamShortName;
    }

    public long getTeamScore() {
        return teamScore;
    }

    public String getNotation() {
        return notation;
    }

    /**
     * "Smith, J." for John Smith, or the last name alone when there is no first name.
     */
    public String lastNameFirstInitial() {
        // firstName is never null here, so isEmpty is enough, and it guards the charAt(0) below
        // against an empty name.
        if (firstName.isEmpty()) {
            return lastName;
        }
        return lastName + ", " + firstName.charAt(0) + ".";
    }
}
