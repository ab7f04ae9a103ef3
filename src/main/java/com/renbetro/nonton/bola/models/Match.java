/*
 * Immutable record of one match: two team names, a score, a league and two kick strings. All six
 * are stored as given, with no parsing, formatting or null checks, and read back through getters.
 */
package com.renbetro.nonton.bola.models;

public class Match {
    private final String teamA, teamB, score, league, kickA, kickB;

    public Match(String teamA, String teamB, String score, String league, String kickA, String kickB) {
        this.teamA = teamA;
        this.teamB = teamB;
        this.score = score;
        this.league = league;
        this.kickA = kickA;
        this.kickB = kickB;
    }

    public String getKickA() {
        return kickA;
    }

    public String getKickB() {
        return kickB;
    }

    public String getLeague() {
        return league;
    }

    public String getScore() {
        return score;
    }

    public String getTeamA() {
        return teamA;
    }

    public String getTeamB() {
        return teamB;
    }
}
