/*
 * Runnable that asks the team manager to remove expired entries each time it runs, holding no
 * state of its own.
 */
package me.elreren.asLiteTeam.task;

import me.elreren.asLiteTeam.manager.TeamManager;

public class GarbageCollectorTask implements Runnable {

    private final TeamManager teamManager;

    public GarbageCollectorTask(TeamManager teamManager) {
        this.teamManager = teamManager;
    }

    @Override
    public void run() {
        teamManager.cleanExpiredEntries();
    }
}
