/*
 * Runnable that tells the team manager to rebuild its leaderboard on each run, holding no state
 * beyond that manager.
 */
package me.elreren.asLiteTeam.task;

import me.elreren.asLiteTeam.manager.TeamManager;

public class LeaderboardTask implements Runnable {

    private final TeamManager teamManager;

    public LeaderboardTask(TeamManager teamManager) {
        this.teamManager = teamManager;
    }

    @Override
    public void run() {
        teamManager.updateLeaderboard();
    }
}
