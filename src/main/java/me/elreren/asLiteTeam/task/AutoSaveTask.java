/*
 * Runnable that persists all team data through the team manager's saveAll each time it runs.
 */
package me.elreren.asLiteTeam.task;

import me.elreren.asLiteTeam.manager.TeamManager;

public class AutoSaveTask implements Runnable {

    private final TeamManager teamManager;

    public AutoSaveTask(TeamManager teamManager) {
        this.teamManager = teamManager;
    }

    @Override
    public void run() {
        teamManager.saveAll();
    }
}
