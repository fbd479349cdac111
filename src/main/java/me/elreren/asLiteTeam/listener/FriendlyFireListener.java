/*
 * Keeps players from harming teammates through direct hits, projectiles, splash potions and
 * lingering clouds. Friendly fire is let through only when both the global
 * modules.friendly-fire.enabled switch and the team's own setting are on; with the global switch
 * off, harm between teammates is always blocked. Each handler resolves the responsible player and
 * compares Team objects by identity. Self-harm and harm from players without a team are left
 * alone.
 */
package me.elreren.asLiteTeam.listener;

import java.util.Iterator;

import me.elreren.asLiteTeam.AsLiteTeamPlugin;
import me.elreren.asLiteTeam.manager.TeamManager;
import me.elreren.asLiteTeam.model.Team;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.projectiles.ProjectileSource;

public class FriendlyFireListener implements Listener {

    private final AsLiteTeamPlugin plugin;
    private final TeamManager teamManager;

    public FriendlyFireListener(AsLiteTeamPlugin plugin, TeamManager teamManager) {
        this.plugin = plugin;
        this.teamManager = teamManager;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        // Only player victims are considered.
        if (!(event.getEntity() instanceof Player victim)) return;

        // Resolve the attacking player (direct or via projectile)
        Player attacker = resolveAttacker(event.getDamager());
        if (attacker == null) return;
        // Self-damage, such as from one's own arrow, is never cancelled.
        if (attacker.getUniqueId().equals(victim.getUniqueId())) return;

        // Only applies within the same team
        Team team = sameTeamObj(attacker, victim);
        if (team == null) return;

        if (!isGlobalEnabled()) {
            // Module disabled globally: always block damage between team members
            event.setCancelled(true);
            return;
        }

        // ff: true = friendly fire allowed, false = blocked
        if (!team.isFriendlyFireEnabled()) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPotionSplash(PotionSplashEvent event) {
        Player thrower = resolveShooter(event.getPotion().getShooter());
        if (thrower == null) return;
        Team throwerTeam = teamManager.getTeamByPlayer(thrower.getUniqueId());
        if (throwerTeam == null) return;

        boolean ffAllowed = isGlobalEnabled() && throwerTeam.isFriendlyFireEnabled();
        if (ffAllowed) return;

        Iterator<LivingEntity> it = event.getAffectedEntities().iterator();
        while (it.hasNext()) {
            LivingEntity e = it.next();
            if (!(e instanceof Player victim)) continue;
            if (victim.getUniqueId().equals(thrower.getUniqueId())) continue;
            Team victimTeam = teamManager.getTeamByPlayer(victim.getUniqueId());
            // Teams are compared by identity; a teamless victim gets null and never matches the
            // thrower's non-null team.
            if (throwerTeam == victimTeam) {
                // Intensity 0 removes the potion's effect on this teammate only; other affected
                // entities keep theirs.
                event.setIntensity(victim, 0);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onAreaEffectCloud(AreaEffectCloudApplyEvent event) {
        if (!(event.getEntity() instanceof AreaEffectCloud cloud)) return;
        Player source = resolveShooter(cloud.getSource());
        if (source == null) return;
        Team sourceTeam = teamManager.getTeamByPlayer(source.getUniqueId());
        if (sourceTeam == null) return;

        boolean ffAllowed = isGlobalEnabled() && sourceTeam.isFriendlyFireEnabled();
        if (ffAllowed) return;

        // Teammates other than the cloud's source are removed from the affected list, so the cloud
        // still applies to everyone else.
        event.getAffectedEntities().removeIf(e ->
            e instanceof Player victim
                && !victim.getUniqueId().equals(source.getUniqueId())
                && teamManager.getTeamByPlayer(victim.getUniqueId()) == sourceTeam
        );
    }

    private boolean isGlobalEnabled() {
        return plugin.getConfig().getBoolean("modules.friendly-fire.enabled", true);
    }

    private Player resolveAttacker(Entity damager) {
        // A projectile counts as its shooter's attack. Any other damager yields null, and that
        // damage is left alone.
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile proj && proj.getShooter() instanceof Player p) return p;
        return null;
    }

    private Player resolveShooter(ProjectileSource source) {
        // Non-player sources give null, so their potions and clouds are never filtered.
        if (source instanceof Player p) return p;
        return null;
    }

    /** Returns the shared Team object if both players are in the same team instance, null otherwise. */
    private Team sameTeamObj(Player a, Player b) {
        // A teamless attacker gives null at once; otherwise the victim's team must be the very
        // same object.
        Team at = teamManager.getTeamByPlayer(a.getUniqueId());
        if (at == null) return null;
        return at == teamManager.getTeamByPlayer(b.getUniqueId()) ? at : null;
    }
}
