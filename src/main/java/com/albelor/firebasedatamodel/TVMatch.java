package com.albelor.firebasedatamodel;

import com.albelor.firebase.FirebaseConstants;
import com.google.firebase.database.DataSnapshot;

import java.util.Date;

/**
 * A match as the scoring side stores it under live/matches/inprogress/&lt;teamId&gt;/&lt;matchId&gt;
 * and live/matches/completed/&lt;teamId&gt;/&lt;matchId&gt;:
 * <ul>
 * <li>startedAt, updatedAt: seconds since 1970, as numbers;</li>
 * <li>eventName; eventType, where "dual" marks a dual meet; competitionLevel and youTubeVideoId,
 * optional; weightClass (a number stored there reads as its text); bracket; round; clock:
 * strings;</li>
 * <li>isExhibition, isCollege, wrestlerIsWinner, isForfeit, isDoubleForfeit: booleans;</li>
 * <li>ridingTimeAdvantage: seconds, positive when the wrestler leads;</li>
 * <li>wrestler and opponent: nodes of firstName, lastName, teamName, teamShortName (strings),
 * teamScore (a number) and notation (the "/"-separated groups that NotationView reads, "_" for a
 * space).</li>
 * </ul>
 * A missing string reads as "" (but for the two optional ones), a missing boolean as false and a
 * missing number as 0.
 */
public class TVMatch {
    private String matchId;
    private String teamKey;
    private String eventName;
    private String eventType;
    private String competitionLevel;
    private String youTubeVideoId;
    private boolean isExhibition;
    private boolean isCollege;
    private String weightClass;
    private String bracket;
    private String round;
    private String clock;
    private boolean wrestlerIsWinner;
    private boolean isForfeit;
    private boolean isDoubleForfeit;
    private int ridingTimeAdvantage;
    private Date updatedAt;
    private TVWrestler wrestler;
    private TVWrestler opponent;
    private boolean isCompleted;

    /**
     * Reads a stored match, or gives null when it lacks a wrestler or an opponent.
     */
    public static TVMatch fromSnapshot(DataSnapshot snapshot, String teamKey) {
        // Both sides are built from their nodes below, so a match lacking either gives null rather
        // than a half-read match; callers must expect null entries.
        if (!snapshot.child("wrestler").exists() || !snapshot.child("opponent").exists()) {
            return null;
        }
        TVMatch match = new TVMatch();
        match.matchId = snapshot.getKey();
        match.teamKey = teamKey;
        match.eventName = readString(snapshot, "eventName");
        match.eventType = readString(snapshot, "eventType");
        // Unlike readString, these two stay null when absent, so their getters can return null
        // while every other string getter returns at least an empty string.
        Object level = snapshot.child("competitionLevel").getValue();
        match.competitionLevel = level == null ? null : text(level);
        Object video = snapshot.child("youTubeVideoId").getValue();
        match.youTubeVideoId = video == null ? null : text(video);
        match.isExhibition = readBoolean(snapshot, "isExhibition");
        match.isCollege = readBoolean(snapshot, "isCollege");
        match.weightClass = readString(snapshot, "weightClass");
        match.bracket = readString(snapshot, "bracket");
        match.round = readString(snapshot, "round");
        match.clock = readString(snapshot, "clock");
        match.wrestlerIsWinner = readBoolean(snapshot, "wrestlerIsWinner");
        match.isForfeit = readBoolean(snapshot, "isForfeit");
        match.isDoubleForfeit = readBoolean(snapshot, "isDoubleForfeit");
        // intValue drops any fraction, so a stored 75.9 reads as 75 seconds.
        match.ridingTimeAdvantage = readNumber(snapshot, "ridingTimeAdvantage").intValue();
        // Checked first because readNumber gives 0 for a missing value, which would become the
        // 1970 epoch; without the child, updatedAt stays null.
        if (snapshot.child(FirebaseConstants.UPDATED_AT).exists()) {
            // Seconds become milliseconds through a double, which keeps a fraction: 1060 gives
            // Date(1060000), 1060.5 gives Date(1060500).
            match.updatedAt = new Date((long) (readNumber(snapshot, FirebaseConstants.UPDATED_AT).doubleValue() * 1000));
        }
        match.wrestler = new TVWrestler(snapshot.child("wrestler"));
        match.opponent = new TVWrestler(snapshot.child("opponent"));
        return match;
    }

    static String readString(DataSnapshot snapshot, String key) {
        Object value = snapshot.child(key).getValue();
        return value == null ? "" : text(value);
    }

    static Number readNumber(DataSnapshot snapshot, String key) {
        Object value = snapshot.child(key).getValue();
        // Any non-number value, such as the string "12", reads as 0 too, not only a missing one.
        return value instanceof Number ? (Number) value : 0;
    }

    private static boolean readBoolean(DataSnapshot snapshot, String key) {
        // Only a stored boolean true counts; the string "true" reads as false.
        return Boolean.TRUE.equals(snapshot.child(key).getValue());
    }

    /**
     * A whole number reads without a fraction, so a weight class of 125 reads as "125".
     */
    private static String text(Object value) {
        // Only a whole Double is shortened: 125.0 gives "125", while 125.5 keeps "125.5" and a
        // Long already prints without a fraction.
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return String.valueOf(value);
    }

    public String getMatchId() {
        return matchId;
    }

    public String getTeamKey() {
        return teamKey;
    }

    public String getEventName() {
        return eventName;
    }

    /**
     * A missing eventType reads as "", so such a match is never a dual meet.
     */
    public boolean eventIsDualMeet() {
        return "dual".equals(eventType);
    }

    public String getCompetitionLevel() {
        return competitionLevel;
    }

    public String getYouTubeVideoId() {
        return youTubeVideoId;
    }

    public boolean isExhibition() {
        return isExhibition;
    }

    public boolean isCollege() {
        return isCollege;
    }

    public String getWeightClass() {
        return weightClass;
    }

    public String getBracket() {
        return bracket;
    }

    public String getRound() {
        return round;
    }

    public String getClock() {
        return clock;
    }

    public boolean getWrestlerIsWinner() {
        return wrestlerIsWinner;
    }

    public boolean isForfeit() {
        return isForfeit;
    }

    public boolean isDoubleForfeit() {
        return isDoubleForfeit;
    }

    public int getRidingTimeAdvantage() {
        return ridingTimeAdvantage;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public TVWrestler getWrestler() {
        return wrestler;
    }

    public TVWrestler getOpponent() {
        return opponent;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    /**
     * Not read from the snapshot; it stays false until the caller sets it.
     */
    public void setIsCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }
}
