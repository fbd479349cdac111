/*
 * Runs teammate and home teleports behind a configurable warmup, and tracks a post-death teleport
 * cooldown per player UUID. startWarmup and startWarmupToLocation record the player's starting
 * position in warmupLocation and schedule a delayed task through FoliaUtil. That task teleports
 * only if the same stored Location object is still present, so cancelWarmup or a newer warmup
 * quietly voids older tasks. The bypass permission skips the delay. Static helpers turn a Location
 * into a semicolon-separated string and back.
 */
package me.elreren.asLiteTeam.manager;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.elreren.asLiteTeam.AsLiteTeamPlugin;
import me.elreren.asLiteTeam.util.FoliaUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class TeleportManager {

    private final AsLiteTeamPlugin plugin;

    /**
     * Maps a player UUID to the epoch-millisecond instant when their death cooldown ends;
     * hasDeathCooldown drops expired entries when it finds them.
     */
    private final ConcurrentHashMap<UUID, Long> deathCooldown = new ConcurrentHashMap<>();

    /**
     * Holds the cloned start position of each pending warmup; the object's identity also serves as
     * the token that the scheduled task checks.
     */
    private final ConcurrentHashMap<UUID, Location> warmupLocation = new ConcurrentHashMap<>();
    /**
     * Target UUID for each pending warmup; home warmups store the player's own UUID here.
     */
    private final ConcurrentHashMap<UUID, UUID> warmupTarget   = new ConcurrentHashMap<>();

    public TeleportManager(AsLiteTeamPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("modules.team-teleport.enabled", true);
    }

    public int getWarmupSeconds() {
        return plugin.getConfig().getInt("modules.team-teleport.warmup-time", 3);
    }

    public int getDeathCooldownSeconds() {
        return plugin.getConfig().getInt("modules.team-teleport.cooldown-after-death", 40);
    }

    public void setDeathCooldown(UUID uuid) {
        // With the default of 40 seconds this stores now + 40000 ms; the long multiplier keeps the
        // product from overflowing int.
        long until = System.currentTimeMillis() + getDeathCooldownSeconds() * 1000L;
        deathCooldown.put(uuid, until);
    }

    public boolean hasDeathCooldown(UUID uuid) {
        Long until = deathCooldown.get(uuid);
        if (until == null) return false;
        // Reaching the end instant counts as expired, and the entry is removed so the map does not
        // keep stale players.
        if (System.currentTimeMillis() >= until) {
            deathCooldown.remove(uuid);
            return false;
        }
        return true;
    }

    public long getDeathCooldownRemaining(UUID uuid) {
        Long until = deathCooldown.get(uuid);
        if (until == null) return 0;
        // Gives whole seconds, truncated: 2500 ms left yields 2. A past end instant yields 0
        // through the max, though the entry is not removed here.
        return Math.max(0, (until - System.currentTimeMillis()) / 1000);
    }

    public void startWarmup(Player player, Player target) {
        UUID uuid = player.getUniqueId();
        // Clearing first means any earlier scheduled task finds a different or missing Location
        // and does nothing.
        cancelWarmup(uuid);

        if (player.hasPermission("asteam.tp.bypass")) {
            performTeleport(player, target);
            return;
        }

        int warmupSec = getWarmupSeconds();

        Location from = player.getLocation().clone();
        warmupLocation.put(uuid, from);
        warmupTarget.put(uuid, target.getUniqueId());

        player.sendMessage(plugin.msg("tp-warmup-start").replace("{seconds}", String.valueOf(warmupSec)).replace("{target}", target.getName()));

        // Converts seconds to server ticks at 20 per second, so 3 seconds becomes a 60-tick delay.
        long delayTicks = warmupSec * 20L;

        FoliaUtil.runLaterForPlayer(plugin, player, () -> {
            // This is a reference comparison, not equals: a cancel or a later warmup swaps or
            // removes the entry, and this stale task then exits without teleporting.
            if (warmupLocation.get(uuid) != from) return;

            warmupLocation.remove(uuid);
            warmupTarget.remove(uuid);

            // Looks the target up again by UUID because they may have left during the warmup; the
            // message uses the name captured at the start.
            Player tgt = plugin.getServer().getPlayer(target.getUniqueId());
            if (tgt == null || !tgt.isOnline()) {
                player.sendMessage(plugin.msg("tp-target-offline").replace("{target}", target.getName()));
                return;
            }

            performTeleport(player, tgt);
        }, delayTicks);
    }

    public void cancelWarmup(UUID uuid) {
        warmupLocation.remove(uuid);
        warmupTarget.remove(uuid);
    }

    public boolean hasWarmup(UUID uuid) {
        return warmupLocation.containsKey(uuid);
    }

    public Location getWarmupLocation(UUID uuid) {
        return warmupLocation.get(uuid);
    }

    public void startWarmupToLocation(Player player, Location destination) {
        UUID uuid = player.getUniqueId();
        cancelWarmup(uuid);

        // Unlike startWarmup, operators also skip the delay here.
        if (player.hasPermission("asteam.tp.bypass") || player.isOp()) {
            performTeleportToLocation(player, destination, "home-tp-success");
            return;
        }

        // Home warmups read their own config key, independent of getWarmupSeconds.
        int warmupSec = plugin.getConfig().getInt("modules.team-home.warmup-time", 3);

        Location from = player.getLocation().clone();
        warmupLocation.put(uuid, from);
        warmupTarget.put(uuid, uuid);

        player.sendMessage(plugin.msg("home-warmup-start").replace("{seconds}", String.valueOf(warmupSec)));

        long delayTicks = warmupSec * 20L;
        FoliaUtil.runLaterForPlayer(plugin, player, () -> {
            if (warmupLocation.get(uuid) != from) return;
            warmupLocation.remove(uuid);
            warmupTarget.remove(uuid);
            performTeleportToLocation(player, destination, "home-tp-success");
        }, delayTicks);
    }

    private void performTeleport(Player player, Player target) {
        // The destination is the target's position at the moment the teleport runs, cloned so the
        // teleport does not share the target's Location object.
        Location dest = target.getLocation().clone();
        player.teleportAsync(dest).thenAccept(success -> {
            // A failed teleport sends nothing; the success message goes through
            // FoliaUtil.runForPlayer rather than being sent from the future callback.
            if (success) {
                FoliaUtil.runForPlayer(plugin, player, () -> player.sendMessage(plugin.msg("tp-success").replace("{target}", target.getName())));
            }
        });
    }

    private void performTeleportToLocation(Player player, Location dest, String msgKey) {
        player.teleportAsync(dest.clone()).thenAccept(success -> {
            if (success) FoliaUtil.runForPlayer(plugin, player, () -> player.sendMessage(plugin.msg(msgKey)));
        });
    }

    public static String serializeLocation(Location loc) {
        return loc.getWorld().getName()
                + ";" + loc.getX()
                + ";" + loc.getY()
                + ";" + loc.getZ()
                + ";" + loc.getYaw()
                + ";" + loc.getPitch();
    }

    public static Location deserializeLocation(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String[] parts = raw.split(";");
        // Needs at least world;x;y;z, for example "world;1.5;64;-3", in which case yaw and pitch
        // default to 0.
        if (parts.length < 4) return null;
        try {
            World world = Bukkit.getWorld(parts[0]);
            // An unknown world name yields null, as does any unparsable number below.
            if (world == null) return null;
            double x = Double.parseDouble(parts[1]);
            double y = Double.parseDouble(parts[2]);
            double z = Double.parseDouble(parts[3]);
            float yaw   = parts.length > 4 ? Float.parseFloat(parts[4])  : 0f;
            float pitch = parts.length > 5 ? Float.parseFloat(parts[5]) : 0f;
            return new Location(world, x, y, z, yaw, pitch);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
