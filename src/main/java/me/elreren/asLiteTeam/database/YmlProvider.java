/*
 * Stores teams and their vaults as per-team YAML files under the plugin's data folder, one
 * directory for team data and one for vault contents. `initialize` must run first because it sets
 * the two directories every other method resolves files against. Each operation has a synchronous
 * worker plus an override that runs it on the common ForkJoinPool through `CompletableFuture`.
 * Team records are written field by field and rebuilt by `parseTeam`. Vault slots are stored as
 * Base64 text of each item's serialized bytes.
 */
package me.elreren.asLiteTeam.database;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import me.elreren.asLiteTeam.model.Team;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class YmlProvider implements DatabaseProvider {

    /**
     * Both paths are relative to the plugin's data folder, so they resolve once `initialize` is
     * called.
     */
    private static final String TEAM_DIR  = "Database/yml/team";
    private static final String VAULT_DIR = "Database/yml/vault";

    private final JavaPlugin plugin;
    private File teamDir;
    private File vaultDir;

    public YmlProvider(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        teamDir  = new File(plugin.getDataFolder(), TEAM_DIR);
        vaultDir = new File(plugin.getDataFolder(), VAULT_DIR);
        // A failed `mkdirs` only logs a warning, so later saves into a missing directory fail at
        // `cfg.save` and are logged there.
        if (!teamDir.exists() && !teamDir.mkdirs())
            plugin.getLogger().warning("team dizini oluşturulamadı: " + teamDir);
        if (!vaultDir.exists() && !vaultDir.mkdirs())
            plugin.getLogger().warning("vault dizini oluşturulamadı: " + vaultDir);
    }

    @Override
    public CompletableFuture<Void> saveTeam(Team team) {
        // `saveTeamSync` catches the `IOException` from saving and logs it, so a failed write
        // still completes this future normally.
        return CompletableFuture.runAsync(() -> saveTeamSync(team));
    }

    public void saveTeamSync(Team team) {
        // The config starts empty and replaces the whole file, so keys not set below are not kept
        // from an earlier save.
        File file = teamFile(team.getName());
        YamlConfiguration cfg = new YamlConfiguration();

        cfg.set("name", team.getName());
        cfg.set("tag", team.getTag());
        cfg.set("leader", team.getLeaderUUID().toString());
        cfg.set("kills", team.getKills());
        cfg.set("deaths", team.getDeaths());
        cfg.set("founding-date", team.getFoundingDate());
        cfg.set("friendly-fire", team.isFriendlyFireEnabled());
        cfg.set("home-location", team.getHomeLocation());
        cfg.set("bank-balance", team.getBankBalance());
        cfg.set("bank-status", team.isBankStatus());

        // Each member becomes a key such as members.<uuid>, which `parseTeam` turns back into a
        // `UUID` with `UUID.fromString`.
        for (var e : team.getMembers().entrySet())
            cfg.set("members." + e.getKey(), e.getValue());

        try {
            cfg.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Takım kaydedilemedi: " + team.getName(), e);
        }
    }

    @Override
    public CompletableFuture<Team> loadTeam(String teamName) {
        return CompletableFuture.supplyAsync(() -> loadTeamSync(teamName));
    }

    public Team loadTeamSync(String teamName) {
        File file = teamFile(teamName);
        // A missing file yields null rather than an exception, so callers must handle a future
        // that completes with null.
        if (!file.exists()) return null;
        return parseTeam(YamlConfiguration.loadConfiguration(file));
    }

    @Override
    public CompletableFuture<List<Team>> loadAllTeams() {
        return CompletableFuture.supplyAsync(this::loadAllTeamsSync);
    }

    public List<Team> loadAllTeamsSync() {
        List<Team> result = new ArrayList<>();
        // `listFiles` returns null when the directory is missing or cannot be read, and that case
        // becomes an empty list.
        File[] files = teamDir.listFiles((d, n) -> n.endsWith(".yml"));
        if (files == null) return result;
        for (File file : files) {
            // Each file gets its own try block, so one bad file, such as one with a malformed
            // UUID, is logged and skipped without stopping the rest.
            try {
                Team team = parseTeam(YamlConfiguration.loadConfiguration(file));
                if (team != null) result.add(team);
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Takım yüklenemedi: " + file.getName(), e);
            }
        }
        return result;
    }

    @Override
    public CompletableFuture<Void> deleteTeam(String teamName) {
        return CompletableFuture.runAsync(() -> {
            // The team file and the vault file share the same lowercased name, so disbanding
            // removes both.
            teamFile(teamName).delete();
            vaultFile(teamName).delete();
        });
    }

    @Override
    public CompletableFuture<Void> saveVault(String teamName, ItemStack[] contents) {
        return CompletableFuture.runAsync(() -> saveVaultSync(teamName, contents));
    }

    public void saveVaultSync(String teamName, ItemStack[] contents) {
        File file = vaultFile(teamName);
        YamlConfiguration cfg = new YamlConfiguration();
        // The array length is recorded so the loader can rebuild the full array even when trailing
        // slots hold nothing.
        cfg.set("size", contents.length);

        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            // Null and air slots write no key, so an absent slot-i key on load means that slot is
            // empty.
            if (item == null || item.getType().isAir()) continue;
            try {
                cfg.set("slot-" + i, Base64.getEncoder().encodeToString(item.serializeAsBytes()));
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Slot " + i + " serialize edilemedi", e);
            }
        }

        try {
            cfg.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Kasa kaydedilemedi: " + teamName, e);
        }
    }

    @Override
    public CompletableFuture<ItemStack[]> loadVault(String teamName, int size) {
        return CompletableFuture.supplyAsync(() -> loadVaultSync(teamName, size));
    }

    public ItemStack[] loadVaultSync(String teamName, int size) {
        File file = vaultFile(teamName);
        // With no saved vault, the result is an all-null array of the requested size.
        if (!file.exists()) return new ItemStack[size];

        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        // If the size key is missing, the requested size is used as the stored length.
        int stored = cfg.getInt("size", size);
        ItemStack[] items = new ItemStack[stored];

        for (int i = 0; i < stored; i++) {
            String encoded = cfg.getString("slot-" + i, null);
            if (encoded == null) continue;
            try {
                items[i] = ItemStack.deserializeBytes(Base64.getDecoder().decode(encoded));
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Slot " + i + " deserialize edilemedi", e);
            }
        }

        // The stored layout is fitted to the requested size. A vault saved at 27 and loaded at 54
        // keeps slots 0–26 and leaves the rest null. Saved at 54 and loaded at 27, slots 27–53 are
        // dropped.
        if (items.length != size) {
            ItemStack[] resized = new ItemStack[size];
            System.arraycopy(items, 0, resized, 0, Math.min(items.length, size));
            return resized;
        }
        return items;
    }

    @Override
    public CompletableFuture<Void> deleteVault(String teamName) {
        return CompletableFuture.runAsync(() -> vaultFile(teamName).delete());
    }

    @Override
    public void close() {}

    private File teamFile(String name) {
        // Lowercasing maps names that differ only in case, such as Red and red, to the same file.
        return new File(teamDir, name.toLowerCase() + ".yml");
    }

    private File vaultFile(String name) {
        return new File(vaultDir, name.toLowerCase() + ".yml");
    }

    private Team parseTeam(YamlConfiguration cfg) {
        String name = cfg.getString("name");
        String tag  = cfg.getString("tag");
        String leaderStr = cfg.getString("leader");
        // Name, tag and leader are required, and if any is missing the result is null, which
        // `loadAllTeamsSync` skips.
        if (name == null || tag == null || leaderStr == null) return null;

        // A malformed leader string throws `IllegalArgumentException`. `loadTeamSync` does not
        // catch it, so its future completes exceptionally.
        UUID leaderUUID = UUID.fromString(leaderStr);
        Map<UUID, String> members = new HashMap<>();

        if (cfg.contains("members")) {
            ConfigurationSection sec = cfg.getConfigurationSection("members");
            if (sec != null) {
                for (String key : sec.getKeys(false))
                    members.put(UUID.fromString(key), cfg.getString("members." + key));
            }
        }

        // These defaults fill in for files saved without the optional keys: friendly fire off, no
        // home, zero balance, bank status on.
        boolean ff          = cfg.getBoolean("friendly-fire", false);
        String  home        = cfg.getString("home-location", null);
        double  balance     = cfg.getDouble("bank-balance", 0.0);
        boolean bankSt      = cfg.getBoolean("bank-status", true);

        return new Team(name, tag, leaderUUID, members,
            cfg.getInt("kills", 0), cfg.getInt("deaths", 0),
            cfg.getString("founding-date", null),
            ff, home, balance, bankSt);
    }
}
