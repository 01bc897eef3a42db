/*
 * Carries one team's stored fields as plain properties, each with a getter and setter and each
 * null until set; nothing here reads the database, and teamId is not one of the node's listed
 * fields, so it arrives only through setTeamId.
 */
package com.albelor.firebasedatamodel;

/**
 * A team as stored under live/teams/&lt;teamId&gt;: name, shortName, state and the logo's file name
 * in storage.
 */
public class TVTeam {
    private String teamId;
    private String name;
    private String shortName;
    private String state;
    /**
     * A file name looked up in storage, not a link; a team whose file is absent from storage shows
     * the no-logo image in the My Teams list.
     */
    private String logo;

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
