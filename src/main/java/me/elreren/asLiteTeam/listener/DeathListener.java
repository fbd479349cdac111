/*
 * Turns each player death into team statistics: the victim's team, found by UUID through
 * TeamManager, gets a death and the killer's team a kill, each changed team is saved
 * asynchronously, and the victim's UUID then gets a death cooldown in TeleportManager.
 */
package me.elreren.asLiteTeam.listener;

import me.elreren.asLiteTeam.manager.TeamManager;
import me.elreren.asLiteTeam.manager.TeleportManager;
import me.elreren.asLiteTeam.model.Team;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

/** Ölümde kurbanın takımına ölüm, katilin takımına kill yazar ve kurbana ışınlanma bekleme süresi başlatır. */
public class DeathListener implements Listener {

    private final TeamManager teamManager;
    private final TeleportManager teleportManager;

    public DeathListener(TeamManager teamManager, TeleportManager teleportManager) {
        this.teamManager = teamManager;
        this.teleportManager = teleportManager;
    }

    /**
     * MONITOR runs after handlers of every other priority, so the counts follow what those
     * handlers did.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Team victimTeam = teamManager.getTeamByPlayer(victim.getUniqueId());
        if (victimTeam != null) {
            victimTeam.addDeath();
            teamManager.saveTeamAsync(victimTeam);
        }

        Player killer = victim.getKiller();
        Team killerTeam = killer != null ? teamManager.getTeamByPlayer(killer.getUniqueId()) : null;
        // A victim credited as their own killer adds a death but no kill to their team.
        if (killerTeam != null && !killer.getUniqueId().equals(victim.getUniqueId())) {
            killerTeam.addKill();
            teamManager.saveTeamAsync(killerTeam);
        }

        // Set even when the victim has no team.
        teleportManager.setDeathCooldown(victim.getUniqueId());
    }
}
