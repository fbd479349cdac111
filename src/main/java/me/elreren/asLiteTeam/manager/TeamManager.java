/*
 * Holds every loaded team in memory under its lowercased name, plus a reverse index from member
 * UUID to that key. registerTeam, disbandTeam, addMember and removeMember keep both maps in step,
 * and each also starts an asynchronous save or delete through the database provider. Team lookups
 * return null until loadAll or registerTeam has filled the maps. Per-player creation, invite and
 * cooldown state lives in UUID-keyed maps with absolute expiry times in milliseconds. Expired
 * entries are removed lazily when queried and in bulk by cleanExpiredEntries.
 */
package me.elreren.asLiteTeam.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;

import me.elreren.asLiteTeam.database.DatabaseManager;
import me.elreren.asLiteTeam.model.Team;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * In-memory team cache with player index, creation/invite state, vault locks,
 * kill leaderboard and admin spy tracking.
 */
public class TeamManager {

    private final JavaPlugin plugin;
    private final DatabaseManager databaseManager;

    // Team cache map
    private final ConcurrentHashMap<String, Team> teamCache = new ConcurrentHashMap<>();
    /** UUID → team name index (lowercase) — O(1) oyuncu takım sorgusu */
    private final ConcurrentHashMap<UUID, String> playerTeamIndex = new ConcurrentHashMap<>();

    // Creation, vault lock and invite state
    private final ConcurrentHashMap<UUID, Long> pendingCreation = new ConcurrentHashMap<>();
    /**
     * Progress index of the team creation flow per player; its entries are removed together with
     * those of pendingCreation and pendingName.
     */
    private final ConcurrentHashMap<UUID, Integer> creationStep = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, String> pendingName = new ConcurrentHashMap<>();
    /**
     * Maps a lowercased team name to the UUID holding its vault; the presence of a key is the
     * lock.
     */
    private final ConcurrentHashMap<String, UUID> vaultLock = new ConcurrentHashMap<>();
    /**
     * Maps an invited player to {inviter high bits, inviter low bits, expiry ms}, paired with
     * pendingInviteTeam under the same key.
     */
    private final ConcurrentHashMap<UUID, long[]> pendingInvites = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, String> pendingInviteTeam = new ConcurrentHashMap<>();
    /** Oyuncu davet spam koruması: UUID → cooldown bitiş zamanı (ms) */
    private final ConcurrentHashMap<UUID, Long> inviteCooldown = new ConcurrentHashMap<>();

    // Teams sorted by kills, rebuilt by updateLeaderboard()
    private volatile List<Team> killLeaderboard = new ArrayList<>();
    
    // Admins with spy mode enabled
    private final CopyOnWriteArraySet<UUID> spyAdmins = new CopyOnWriteArraySet<>();

    public TeamManager(JavaPlugin plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
    }

    // -----------------------------------------------------------------------
    // Load & Save
    // -----------------------------------------------------------------------

    public void loadAll() {
        // Both maps are emptied first, so a reload drops teams that no longer exist in storage.
        teamCache.clear();
        playerTeamIndex.clear();
        try {
            // Blocks until the provider has returned every team; a failure is rethrown as
            // IllegalStateException after the maps were cleared, leaving the cache empty or partly
            // filled.
            List<Team> teams = databaseManager.getProvider().loadAllTeams().join();
            for (Team team : teams) {
                teamCache.put(team.getName().toLowerCase(), team);
                for (UUID uuid : team.getMembers().keySet()) {
                    // A member listed in two teams ends up indexed to whichever team is loaded
                    // last.
                    playerTeamIndex.put(uuid, team.getName().toLowerCase());
                }
            }
            plugin.getLogger().info(teamCache.size() + " takım yüklendi.");
        } catch (Exception e) {
            throw new IllegalStateException("Takımlar yüklenirken hata oluştu!", e);
        }
    }

    public void saveTeamAsync(Team team) {
        // Errors of the asynchronous save are only logged.
        databaseManager.getProvider().saveTeam(team).exceptionally(e -> {
            plugin.getLogger().log(Level.SEVERE, "Async takım kaydı başarısız: " + team.getName(), e);
            return null;
        });
    }

    /**
     * Blocks on each save in turn; a failing team is logged and the rest are still saved.
     */
    public void saveAll() {
        for (Team team : teamCache.values()) {
            try {
                databaseManager.getProvider().saveTeam(team).join();
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Takım kaydedilemedi: " + team.getName(), e);
            }
        }
    }

    /**
     * Asynchronous; failures are only logged.
     */
    public void deleteTeamFiles(Team team) {
        databaseManager.getProvider().deleteTeam(team.getName()).exceptionally(e -> {
            plugin.getLogger().log(Level.SEVERE, "Takım dosyası silinemedi: " + team.getName(), e);
            return null;
        });
    }

    // -----------------------------------------------------------------------
    // Team Operations
    // -----------------------------------------------------------------------

    public void registerTeam(Team team) {
        // Uses the same key and index scheme as loadAll; an existing team with the same lowercased
        // name is replaced in the cache.
        teamCache.put(team.getName().toLowerCase(), team);
        for (UUID uuid : team.getMembers().keySet()) {
            playerTeamIndex.put(uuid, team.getName().toLowerCase());
        }
        saveTeamAsync(team);
    }

    /**
     * Index entries are removed before the team leaves the cache, and the stored team is then
     * deleted asynchronously; members must still be in the team when this runs, or their index
     * entries stay behind.
     */
    public void disbandTeam(Team team) {
        for (UUID uuid : team.getMembers().keySet())
            playerTeamIndex.remove(uuid);
        teamCache.remove(team.getName().toLowerCase());
        deleteTeamFiles(team);
    }

    /**
     * Updates the team object, then the index, then storage; the index stores the lowercased name
     * so getTeamByPlayer can find the team.
     */
    public void addMember(Team team, UUID uuid) {
        team.addMember(uuid);
        playerTeamIndex.put(uuid, team.getName().toLowerCase());
        saveTeamAsync(team);
    }

    public void removeMember(Team team, UUID uuid) {
        team.removeMember(uuid);
        // The index entry is removed without checking that it pointed to this team.
        playerTeamIndex.remove(uuid);
        saveTeamAsync(team);
    }

    // -----------------------------------------------------------------------
    // Lookups
    // -----------------------------------------------------------------------

    public Team getTeam(String name) {
        // Case-insensitive: "Red", "RED" and "red" return the same team.
        return teamCache.get(name.toLowerCase());
    }

    public Team getTeamByPlayer(UUID uuid) {
        // Two map reads: the index gives the lowercased name and the cache gives the team; the
        // result is null if the player has no index entry or the name is no longer cached.
        String n = playerTeamIndex.get(uuid);
        return n == null ? null : teamCache.get(n);
    }

    public boolean teamExists(String name) {
        return teamCache.containsKey(name.toLowerCase());
    }

    public boolean tagExists(String tag) {
        // A linear scan over all cached teams with a case-insensitive tag comparison.
        String lower = tag.toLowerCase();
        for (Team t : teamCache.values())
            if (t.getTag().toLowerCase().equals(lower))
                return true;
        return false;
    }

    public Collection<Team> getAllTeams() {
        // A live view of the cache, not a copy; teams added or removed later show up in it.
        return teamCache.values();
    }

    // -----------------------------------------------------------------------
    // Team Creation State
    // -----------------------------------------------------------------------

    public void startCreation(UUID uuid, long expireMs) {
        // expireMs is an absolute time in milliseconds, compared to System.currentTimeMillis();
        // the step restarts at 0.
        pendingCreation.put(uuid, expireMs);
        creationStep.put(uuid, 0);
    }

    public boolean isInCreation(UUID uuid) {
        Long expire = pendingCreation.get(uuid);
        if (expire == null) return false;
        // A strictly greater check: at exactly the expiry time the player is still in creation,
        // and past it all three creation entries are dropped.
        if (System.currentTimeMillis() > expire) { cancelCreation(uuid); return false; }
        return true;
    }

    /**
     * Returns 0 both for step 0 and for a player with no creation state.
     */
    public int getCreationStep(UUID uuid) { return creationStep.getOrDefault(uuid, 0); }
    public void setCreationStep(UUID uuid, int step) { creationStep.put(uuid, step); }
    public void setPendingName(UUID uuid, String n) { pendingName.put(uuid, n); }
    public String getPendingName(UUID uuid) { return pendingName.get(uuid); }

    public void cancelCreation(UUID uuid) {
        // Clears all three creation maps together so no partial state remains.
        pendingCreation.remove(uuid);
        creationStep.remove(uuid);
        pendingName.remove(uuid);
    }

    // -----------------------------------------------------------------------
    // Invitations
    // -----------------------------------------------------------------------

    public void addInvite(UUID invited, UUID inviter, String teamName, long expireMs) {
        // Stored as {inviter most bits, inviter least bits, expiry time}
        pendingInvites.put(invited, new long[] {inviter.getMostSignificantBits(),
                inviter.getLeastSignificantBits(), expireMs});
        // A new invite to the same player overwrites both entries, so each player holds at most
        // one invite.
        pendingInviteTeam.put(invited, teamName);
    }

    public boolean hasInvite(UUID uuid) {
        long[] data = pendingInvites.get(uuid);
        if (data == null) return false;
        // An expired invite is removed on read, using the same strict comparison as creation
        // expiry.
        if (System.currentTimeMillis() > data[2]) { removeInvite(uuid); return false; }
        return true;
    }

    public String getInviteTeam(UUID uuid) { return pendingInviteTeam.get(uuid); }

    public UUID getInviter(UUID uuid) {
        long[] d = pendingInvites.get(uuid);
        // Rebuilds the inviter from the two stored halves without checking expiry, so call
        // hasInvite first to drop a stale invite.
        return d == null ? null : new UUID(d[0], d[1]);
    }

    public long getInviteExpiry(UUID uuid) {
        long[] d = pendingInvites.get(uuid);
        // 0 means no invite is stored.
        return d == null ? 0L : d[2];
    }

    public void removeInvite(UUID uuid) {
        pendingInvites.remove(uuid);
        pendingInviteTeam.remove(uuid);
    }

    // -----------------------------------------------------------------------
    // Oyuncu davet spam koruması (cooldown)
    // -----------------------------------------------------------------------

    /**
     * Hedef oyuncuya davet cooldown'u ayarlar.
     * @param target  Davet edilen oyuncu
     * @param durationMs Cooldown süresi (ms)
     */
    public void setInviteCooldown(UUID target, long durationMs) {
        // Stores an absolute end time: a 30000 ms duration set at time T ends at T + 30000.
        inviteCooldown.put(target, System.currentTimeMillis() + durationMs);
    }

    /**
     * Hedef oyuncunun davet cooldown'u devam ediyor mu?
     */
    public boolean isInviteCooldown(UUID target) {
        Long until = inviteCooldown.get(target);
        if (until == null) return false;
        // Uses >=, so the cooldown ends exactly at its end time, unlike invite expiry, which uses
        // >.
        if (System.currentTimeMillis() >= until) {
            inviteCooldown.remove(target);
            return false;
        }
        return true;
    }

    /** Kalan cooldown süresini saniye olarak döndürür (0 = cooldown yok) */
    public long getInviteCooldownRemaining(UUID target) {
        Long until = inviteCooldown.get(target);
        if (until == null) return 0;
        // Integer division floors the milliseconds: 1500 ms left gives 1, and 999 ms gives 0 while
        // isInviteCooldown still returns true. Math.max keeps an expired but not yet removed entry
        // at 0.
        return Math.max(0, (until - System.currentTimeMillis()) / 1000L);
    }

    /** Depoyu kilitlemeyi dener — başarılıysa true */
    public boolean lockVault(String teamName, UUID uuid) {
        // putIfAbsent is atomic, so of two concurrent calls only one gets true; a second call by
        // the same holder also returns false.
        return vaultLock.putIfAbsent(teamName.toLowerCase(), uuid) == null;
    }

    public void unlockVault(String teamName) {
        // Removes the lock whoever holds it.
        vaultLock.remove(teamName.toLowerCase());
    }

    public UUID getVaultUser(String teamName) {
        return vaultLock.get(teamName.toLowerCase());
    }

    public boolean isVaultLocked(String teamName) {
        return vaultLock.containsKey(teamName.toLowerCase());
    }

    /** Tüm aktif depo kilitlerinin bir kopyasını döndürür. */
    public Map<String, UUID> getAllVaultLocks() {
        // A HashMap copy, so later lock changes do not show in it.
        return new HashMap<>(vaultLock);
    }

    // -----------------------------------------------------------------------
    // Leaderboard
    // -----------------------------------------------------------------------

    public void updateLeaderboard() {
        // Copies the cached teams and sorts them by kills in descending order; the finished list
        // is then published with one volatile write, so readers never see it half sorted.
        List<Team> sorted = new ArrayList<>(teamCache.values());
        sorted.sort((a, b) -> Integer.compare(b.getKills(), a.getKills()));
        killLeaderboard = sorted;
    }

    /**
     * Returns the snapshot itself, which is replaced only when updateLeaderboard runs again.
     */
    public List<Team> getKillLeaderboard() { return killLeaderboard; }

    public Team getLeaderboardTeam(int rank) {
        // Rank is 1-based: rank 1 maps to index 0, and rank 0 or a rank past the end gives null.
        if (rank < 1 || rank > killLeaderboard.size()) return null;
        return killLeaderboard.get(rank - 1);
    }

    // -----------------------------------------------------------------------
    // Admin Spy
    // -----------------------------------------------------------------------

    public boolean toggleSpy(UUID uuid) {
        // Returns the new state: true when spying was just turned on.
        if (spyAdmins.contains(uuid)) { spyAdmins.remove(uuid); return false; }
        spyAdmins.add(uuid); return true;
    }

    public boolean isSpy(UUID uuid) { return spyAdmins.contains(uuid); }
    /**
     * A read-only view of the live set.
     */
    public Set<UUID> getSpyAdmins() { return Collections.unmodifiableSet(spyAdmins); }

    public void cleanExpiredEntries() {
        // One timestamp serves the whole pass; invites and creation use > and cooldowns use >=,
        // matching hasInvite, isInCreation and isInviteCooldown.
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, long[]>> inviteIter = pendingInvites.entrySet().iterator();
        while (inviteIter.hasNext()) {
            Map.Entry<UUID, long[]> e = inviteIter.next();
            // The paired team-name entry is removed with each expired invite.
            if (now > e.getValue()[2]) { inviteIter.remove(); pendingInviteTeam.remove(e.getKey()); }
        }
        Iterator<Map.Entry<UUID, Long>> creationIter = pendingCreation.entrySet().iterator();
        while (creationIter.hasNext()) {
            Map.Entry<UUID, Long> e = creationIter.next();
            if (now > e.getValue()) {
                // The step and pending name go with the expired creation entry.
                creationIter.remove();
                creationStep.remove(e.getKey());
                pendingName.remove(e.getKey());
            }
        }
        inviteCooldown.entrySet().removeIf(e -> now >= e.getValue());
    }
}
