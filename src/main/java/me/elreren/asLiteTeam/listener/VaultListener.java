/*
 * Drives the team plugin's chest menus (main menu, member list, confirmation dialog, rank menu and
 * the shared team vault) by reacting to clicks, drags, closes, quits and kicks. Each menu is
 * recognised by comparing the inventory's plain-text title against titles that reloadCache takes
 * from TeamGUI and the menu configs, along with the configured button slots. Steps that span two
 * menus pass state through per-player maps: pendingConfirm holds the action a confirm menu will
 * run, and pendingRank holds the member a rank menu edits. Each entry is stored before the next
 * menu opens and removed when a button uses it. The vault relies on TeamManager's per-team lock,
 * and closing, quitting or being kicked saves the content slots and releases that lock.
 */
package me.elreren.asLiteTeam.listener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.elreren.asLiteTeam.AsLiteTeamPlugin;
import me.elreren.asLiteTeam.gui.ConfirmContext;
import me.elreren.asLiteTeam.gui.TeamGUI;
import me.elreren.asLiteTeam.manager.MenuManager;
import me.elreren.asLiteTeam.manager.StorageManager;
import me.elreren.asLiteTeam.manager.TeamManager;
import me.elreren.asLiteTeam.manager.TeleportManager;
import me.elreren.asLiteTeam.model.Team;
import me.elreren.asLiteTeam.util.ColorUtil;
import me.elreren.asLiteTeam.util.FoliaUtil;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One listener instance serves every player. Titles and slots are snapshots, so reloadCache must
 * be called again after the menu configs change or menus will stop being recognised.
 */
public class VaultListener implements Listener {

    private final AsLiteTeamPlugin plugin;
    private final TeamManager      teamManager;
    private final StorageManager   storageManager;
    private final TeamGUI          teamGUI;
    private final MenuManager      menuManager;

    /**
     * Keyed by the acting player. It is filled by the leave button, a left-click on a member, the
     * transfer button, or registerConfirm. The confirm menu reads it and just closes when nothing
     * is staged for that player.
     */
    private final Map<UUID, ConfirmContext> pendingConfirm = new ConcurrentHashMap<>();
    /**
     * Set on a right-click in the member list and removed when a role or transfer button is
     * pressed. The rank menu only acts while an entry exists.
     */
    private final Map<UUID, UUID> pendingRank = new ConcurrentHashMap<>(); // actor → target member

    // Spam protection: cooldown between inventory clicks (ms)
    private final Map<UUID, Long> lastClick = new ConcurrentHashMap<>();
    /**
     * Worked example: an accepted click at 1000 ms followed by one at 1150 ms gives 150 < 200, so
     * it is cancelled. The stored time is not updated on a cancelled click, so a click at 1210 ms
     * passes.
     */
    private static final long CLICK_COOLDOWN_MS = 200L;

    // Cached plain-text titles for compare — avoids repeated parse
    private String cachedGuiTitle;
    private String cachedMembersTitle;
    private String cachedVaultPrefix;
    private String cachedConfirmTitle;
    /**
     * Kept as a prefix because the rank menu title carries the target's name after it.
     */
    private String cachedRankPrefix;

    // Main GUI slots
    private int slotMembers;
    private int slotVault;
    private int slotTeamChat;
    private int slotClose;
    private int slotLeave;

    // Confirm slots
    private int slotConfirm;
    private int slotDeny;

    // Rank slots
    private int slotMemberRole;
    private int slotOfficerRole;
    private int slotTransfer;

    // Member page back-button slot
    private int membersBackSlot;

    // Main GUI home/bank slots
    private int slotTeamHome;
    private int slotTeamBank;

    /**
     * reloadCache runs here so titles and slots are set before the first event arrives.
     */
    public VaultListener(AsLiteTeamPlugin plugin, TeamManager teamManager,
                         StorageManager storageManager, TeamGUI teamGUI, MenuManager menuManager) {
        this.plugin         = plugin;
        this.teamManager    = teamManager;
        this.storageManager = storageManager;
        this.teamGUI        = teamGUI;
        this.menuManager    = menuManager;
        reloadCache();
    }

    /**
     * Lets code outside this listener stage a confirm action before opening the confirm menu. It
     * replaces any action already pending for that player.
     */
    public void registerConfirm(UUID uuid, ConfirmContext ctx) {
        pendingConfirm.put(uuid, ctx);
    }

    /**
     * Titles are reduced to plain text because getTitle also yields plain text, so colour or
     * format codes cannot stop a match. Every config read has a default, so missing keys still
     * give usable slots.
     */
    public void reloadCache() {
        cachedGuiTitle     = plain(teamGUI.getGuiTitle());
        cachedMembersTitle = plain(teamGUI.getMembersTitle());
        cachedVaultPrefix  = plain(teamGUI.getVaultTitlePrefix());
        cachedConfirmTitle = plain(teamGUI.getConfirmTitle());

        FileConfiguration rankCfg = menuManager.get("rank");
        // The {target} placeholder is cut out and the result trimmed. With the default title, the
        // prefix is the text before the placeholder without its trailing space, and rank titles
        // are then matched with startsWith.
        cachedRankPrefix = plain(rankCfg.getString("title", "Rol Yönetimi: {target}").replace("{target}", "")).trim();

        FileConfiguration guiCfg = menuManager.get("gui");
        slotMembers  = guiCfg.getInt("items.members.slot",      0);
        slotVault    = guiCfg.getInt("items.vault.slot",        8);
        slotTeamChat = guiCfg.getInt("items.team-chat-on.slot", 18);
        slotClose    = guiCfg.getInt("items.close.slot",        22);
        slotLeave    = guiCfg.getInt("items.leave.slot",        26);

        FileConfiguration verifyCfg = menuManager.get("verify");
        slotConfirm = verifyCfg.getInt("items.confirm.slot", 2);
        slotDeny    = verifyCfg.getInt("items.deny.slot",    6);

        slotMemberRole  = rankCfg.getInt("items.member-role.slot",          11);
        slotOfficerRole = rankCfg.getInt("items.officer-role.slot",         13);
        slotTransfer    = rankCfg.getInt("items.transfer-leadership.slot",  15);

        // This slot is left out of the member grid mapping in the click handler, so the back
        // button never maps to a member.
        membersBackSlot = menuManager.get("members").getInt("back-button-slot", 40);

        slotTeamHome = guiCfg.getInt("items.team-home.slot", 20);
        slotTeamBank = guiCfg.getInt("items.team-bank.slot", 24);
    }

    /**
     * MONITOR priority only observes the event; the vault is saved and unlocked the same way for a
     * quit or a kick.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        handlePlayerLeave(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerKick(PlayerKickEvent event) {
        handlePlayerLeave(event.getPlayer());
    }

    /**
     * Scans every vault lock for one held by this player. On a match it saves the top inventory of
     * the player's open view, releases the lock and stops, so at most one team is handled per
     * call. If both kick and quit fire, only a lock still held by the player leads to a save.
     */
    private void handlePlayerLeave(Player player) {
        for (Map.Entry<String, UUID> entry : teamManager.getAllVaultLocks().entrySet()) {
            if (!entry.getValue().equals(player.getUniqueId())) continue;
            String teamName = entry.getKey();
            try {
                Inventory inv = player.getOpenInventory().getTopInventory();
                int contentSize = teamGUI.getVaultContentSize();
                ItemStack[] all = inv.getContents();
                // Only the first contentSize slots are kept and any shortfall stays null. Example:
                // with 27 content slots and a 36-slot array, indexes 27 to 35 (the control row)
                // are dropped.
                ItemStack[] content = new ItemStack[contentSize];
                for (int i = 0; i < contentSize; i++) {
                    content[i] = all != null && i < all.length ? all[i] : null;
                }
                // Called directly on the event thread instead of queued, because the player is
                // leaving.
                storageManager.saveVaultSync(teamName, content);
            } catch (Exception e) {
                plugin.getLogger().warning("Quit sırasında kasa kaydedilemedi: " + teamName);
            }
            teamManager.unlockVault(teamName);
            break;
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        String title = getTitle(event.getView());
        // Vault titles are the vault prefix followed by the team name; any other title is ignored
        // here.
        if (title == null || !title.startsWith(cachedVaultPrefix)) return;

        // Example: a title made of the prefix followed by "Alpha" gives the team name "Alpha".
        String teamName = title.substring(cachedVaultPrefix.length());
        UUID locker = teamManager.getVaultUser(teamName);
        // Only the lock holder's close saves and unlocks; a close by anyone else leaves the vault
        // state alone.
        if (locker == null || !locker.equals(player.getUniqueId())) return;

        // Snapshot contents on main thread, then async save
        int contentSize = teamGUI.getVaultContentSize();
        ItemStack[] all = event.getInventory().getContents();
        ItemStack[] snapshot = new ItemStack[contentSize];
        for (int i = 0; i < contentSize; i++) {
            snapshot[i] = all != null && i < all.length ? all[i] : null;
        }

        // The lock is released on the event thread before the save is queued; the locker's UUID
        // goes along with the save.
        teamManager.unlockVault(teamName);
        FoliaUtil.runAsync(plugin, () ->
                storageManager.queueVaultSave(teamName, snapshot, locker));
    }

    /** Block drags that touch the vault's control row, and all drags in the other team menus. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        String title = getTitle(event.getView());
        if (title == null) return;

        if (title.startsWith(cachedVaultPrefix)) {
            // Raw slots from the content size up to the total size form the control row; raw slots
            // at or above the total size belong to the player's inventory. Example: 27 and 36 give
            // control slots 27 to 35.
            int vc = teamGUI.getVaultContentSize();
            int vt = teamGUI.getVaultTotalSize();
            for (int slot : event.getRawSlots()) {
                if (slot >= vc && slot < vt) {
                    // One control-row slot is enough to cancel the whole drag, even if its other
                    // slots are content slots.
                    event.setCancelled(true);
                    return;
                }
            }
        } else if (isGuiTitle(title)) {
            // Team menus other than the vault have nothing movable, so every drag in them is
            // cancelled.
            event.setCancelled(true);
        }
    }

    /**
     * Checks run in a fixed order: collect-to-cursor in every menu, hazardous actions, the click
     * cooldown, then dispatch on the title. Each guard returns early, so later branches only see
     * clicks the earlier ones allowed.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        String title  = getTitle(event.getView());
        if (title == null || !isGuiTitle(title)) return;

        // Raw slots below topSize are in the menu; slots at or above it are in the player's own
        // inventory.
        int topSize = event.getInventory().getSize();
        int rawSlot = event.getRawSlot();
        InventoryAction action = event.getAction();

        // Anti-dupe: COLLECT_TO_CURSOR re-routes the click to all slots; block in every menu.
        if (action == InventoryAction.COLLECT_TO_CURSOR) {
            event.setCancelled(true);
            return;
        }

        // Block dangerous inventory actions in non-vault menus
        if (!title.startsWith(cachedVaultPrefix) && isHazardousAction(action)) {
            event.setCancelled(true);
            return;
        }

        // Vault: block dangerous actions on the content slots
        if (title.startsWith(cachedVaultPrefix)) {
            // In the vault, hazardous actions are refused only on content slots; the same actions
            // in the player's own inventory below still go through here.
            int vc = teamGUI.getVaultContentSize();
            if (rawSlot < vc) {
                if (isHazardousAction(action)) {
                    event.setCancelled(true);
                    return;
                }
            }
        }

        // Spam cooldown (skipped for vault)
        if (!title.startsWith(cachedVaultPrefix)) {
            // The cooldown is checked before dispatch, so it also swallows fast clicks on the
            // player's own inventory while a team menu is open.
            long now = System.currentTimeMillis();
            Long last = lastClick.get(player.getUniqueId());
            if (last != null && now - last < CLICK_COOLDOWN_MS) {
                event.setCancelled(true);
                return;
            }
            lastClick.put(player.getUniqueId(), now);
        }

        // ── Ana Menü ─────────────────────────────────────────────────────
        if (title.equals(cachedGuiTitle)) {
            // Cancelled up front so no item moves even when the click hits no button; clicks in
            // the lower inventory are then ignored.
            event.setCancelled(true);
            if (rawSlot >= topSize) return;
            Team team = teamManager.getTeamByPlayer(player.getUniqueId());
            if (team == null) return;

            // Buttons are matched in this else-if order, so if two configured slots are the same,
            // the earlier branch wins.
            if (rawSlot == slotMembers) {
                run(player, () -> { player.closeInventory(); teamGUI.openMembersMenu(player, team); });

            } else if (rawSlot == slotVault) {
                run(player, () -> { player.closeInventory(); teamGUI.openVault(player, team); });

            } else if (rawSlot == slotTeamChat) {
                team.toggleTeamChat(player.getUniqueId());
                // Read back after toggling, so the message and icon show the new state.
                boolean on = team.isTeamChatEnabled(player.getUniqueId());
                player.sendMessage(plugin.msg(on ? "team-chat-enabled" : "team-chat-disabled"));

                FileConfiguration cfg = menuManager.get("gui");
                String chatKey = on ? "items.team-chat-on" : "items.team-chat-off";
                ConfigurationSection sec = cfg.getConfigurationSection(chatKey);
                if (sec != null) {
                    // The icon is replaced in the open inventory without reopening the menu. If
                    // the on/off section is missing, the old icon stays in place.
                    event.getInventory().setItem(slotTeamChat, makeItem(
                            mat(sec.getString("material", on ? "LIME_DYE" : "RED_DYE")),
                            sec.getString("name", "Takım Sohbeti"), sec.getStringList("lore")));
                }

            } else if (rawSlot == slotClose) {
                run(player, player::closeInventory);

            } else if (rawSlot == slotLeave) {
                // Stored before the confirm menu opens, so the confirm click finds the LEAVE_TEAM
                // action.
                pendingConfirm.put(player.getUniqueId(), new ConfirmContext(ConfirmContext.Action.LEAVE_TEAM));
                run(player, () -> {
                    player.closeInventory();
                    teamGUI.openConfirmMenu(player, ConfirmContext.Action.LEAVE_TEAM, null);
                });

            } else if (rawSlot == slotTeamHome && plugin.getConfig().getBoolean("modules.team-home.enabled", true)) {
                if (!team.hasHome()) {
                    player.sendMessage(plugin.msg("home-not-set"));
                    return;
                }
                Location homeLoc = TeleportManager.deserializeLocation(team.getHomeLocation());
                // A home that is stored but cannot be turned back into a Location is reported the
                // same way as no home.
                if (homeLoc == null) {
                    player.sendMessage(plugin.msg("home-not-set"));
                    return;
                }
                run(player, () -> {
                    player.closeInventory();
                    plugin.getTeleportManager().startWarmupToLocation(player, homeLoc);
                });

            } else if (rawSlot == slotTeamBank && plugin.getConfig().getBoolean("modules.team-bank.enabled", true)
                    && plugin.hasEconomy()) {
                if (!team.isBankStatus()) {
                    player.sendMessage(plugin.msg("bank-disabled"));
                    return;
                }
                BankChatListener bankChat = plugin.getBankChatListener();
                // A left-click stages a deposit for any member. A right-click stages a withdraw
                // only for players who can manage the team. Other click types do nothing.
                if (event.getClick() == ClickType.LEFT) {
                    run(player, () -> {
                        player.closeInventory();
                        // The mode is set in BankChatListener after the menu closes, and the
                        // prompt then asks the player to type the amount.
                        bankChat.setPending(player.getUniqueId(), BankChatListener.DEPOSIT);
                        player.sendMessage(plugin.msg("bank-input-deposit"));
                    });
                } else if (event.getClick() == ClickType.RIGHT) {
                    if (!team.canManage(player.getUniqueId())) {
                        player.sendMessage(plugin.msg("bank-no-permission-withdraw"));
                        return;
                    }
                    run(player, () -> {
                        player.closeInventory();
                        bankChat.setPending(player.getUniqueId(), BankChatListener.WITHDRAW);
                        player.sendMessage(plugin.msg("bank-input-withdraw"));
                    });
                }
            }

        // ── Üyeler Sayfası ────────────────────────────────────────────────
        } else if (title.equals(cachedMembersTitle)) {
            event.setCancelled(true);
            if (rawSlot >= topSize) return;

            // Back button
            if (rawSlot == membersBackSlot) {
                run(player, () -> { player.closeInventory(); teamGUI.openMainMenu(player); });
                return;
            }

            // Map rawSlot → member index (inner grid without border rows/columns and back button)
            int rows = topSize / 9;
            List<Integer> inner = new ArrayList<>();
            for (int row = 1; row <= rows - 2; row++)
                for (int col = 1; col <= 7; col++) {
                    int slot = row * 9 + col;
                    if (slot != membersBackSlot) inner.add(slot);
                }

            int idx = inner.indexOf(rawSlot);
            if (idx < 0) return;

            Team team = teamManager.getTeamByPlayer(player.getUniqueId());
            if (team == null) return;

            List<UUID> sorted = new ArrayList<>(team.getMembers().keySet());
            // Orders the leader first, then officers, then everyone else. List.sort is stable, so
            // members with the same role keep keySet order. The subtraction stays within -2 to 2.
            sorted.sort((a, b) -> rolePriority(team.getRole(a)) - rolePriority(team.getRole(b)));
            if (idx >= sorted.size()) return;

            UUID target = sorted.get(idx);

            // Only players who can manage the team act here, and never on the leader or on
            // themselves.
            if (!team.canManage(player.getUniqueId())) return;
            if (team.isLeader(target) || target.equals(player.getUniqueId())) return;

            String targetName = name(target);

            // A left-click stages a kick behind the confirm menu, a right-click opens the rank
            // menu, and any other click type does nothing.
            if (event.getClick() == ClickType.LEFT) {
                // Kick via confirm
                pendingConfirm.put(player.getUniqueId(),
                        new ConfirmContext(ConfirmContext.Action.KICK_MEMBER, target));
                run(player, () -> {
                    player.closeInventory();
                    teamGUI.openConfirmMenu(player, ConfirmContext.Action.KICK_MEMBER, targetName);
                });

            } else if (event.getClick() == ClickType.RIGHT) {
                // Open rank menu
                pendingRank.put(player.getUniqueId(), target);
                run(player, () -> {
                    player.closeInventory();
                    teamGUI.openRankMenu(player, target, team);
                });
            }

        // ── Onay Menüsü ───────────────────────────────────────────────────
        } else if (title.equals(cachedConfirmTitle)) {
            event.setCancelled(true);
            if (rawSlot >= topSize) return;
            ConfirmContext ctx = pendingConfirm.get(player.getUniqueId());
            // With no staged action, for example if the menu was opened without one, the menu just
            // closes.
            if (ctx == null) { run(player, player::closeInventory); return; }

            if (rawSlot == slotConfirm) {
                // Removed before scheduling, so a second click on confirm finds no context and
                // only closes the menu; the action cannot run twice.
                pendingConfirm.remove(player.getUniqueId());
                run(player, () -> {
                    player.closeInventory();
                    // The team is looked up again inside the task, so the checks below use its
                    // state when the action actually runs.
                    Team team = teamManager.getTeamByPlayer(player.getUniqueId());

                    switch (ctx.getAction()) {
                        case LEAVE_TEAM:
                            // A leader cannot leave and is told so. The member list is notified
                            // after removeMember runs.
                            if (team == null || team.isLeader(player.getUniqueId())) {
                                player.sendMessage(plugin.msg(team == null ? "no-team-message" : "leader-cannot-leave"));
                                return;
                            }
                            teamManager.removeMember(team, player.getUniqueId());
                            player.sendMessage(plugin.msg("left-team").replace("{team}", team.getName()));
                            team.getMembers().keySet().forEach(m -> {
                                Player mp = plugin.getServer().getPlayer(m);
                                if (mp != null) mp.sendMessage(plugin.msg("member-left").replace("{player}", player.getName()));
                            });
                            break;

                        case KICK_MEMBER:
                            UUID target = ctx.getTargetUUID();
                            // Any failed check (team gone, rights lost, no target) ends the action
                            // silently.
                            if (team == null || !team.canManage(player.getUniqueId()) || target == null) return;
                            // The target may have left or been removed since the menu opened; the
                            // member list is shown again.
                            if (!team.isMember(target)) {
                                player.sendMessage(plugin.msg("kick-target-not-member"));
                                teamGUI.openMembersMenu(player, team);
                                return;
                            }
                            String targetName = name(target);
                            teamManager.removeMember(team, target);
                            player.sendMessage(plugin.msg("kicked-player").replace("{player}", targetName));
                            Player targetPlayer = plugin.getServer().getPlayer(target);
                            if (targetPlayer != null) targetPlayer.sendMessage(plugin.msg("kicked-from-team").replace("{team}", team.getName()));
                            team.getMembers().keySet().forEach(m -> {
                                Player mp = plugin.getServer().getPlayer(m);
                                if (mp != null && !mp.getUniqueId().equals(player.getUniqueId()))
                                    mp.sendMessage(plugin.msg("member-kicked").replace("{player}", targetName));
                            });
                            teamGUI.openMembersMenu(player, team);
                            break;

                        case TRANSFER_LEADERSHIP:
                            UUID newLeaderUUID = ctx.getTargetUUID();
                            // Leadership and the new leader's membership are checked again, since
                            // either may have changed while the menu was open.
                            if (team == null || !team.isLeader(player.getUniqueId()) || newLeaderUUID == null || !team.isMember(newLeaderUUID)) return;
                            team.transferLeadership(newLeaderUUID);
                            teamManager.saveTeamAsync(team);
                            String newLeader = name(newLeaderUUID);
                            player.sendMessage(plugin.msg("leadership-transferred").replace("{player}", newLeader));
                            Player newLeaderPlayer = plugin.getServer().getPlayer(newLeaderUUID);
                            if (newLeaderPlayer != null) newLeaderPlayer.sendMessage(plugin.msg("you-are-leader").replace("{team}", team.getName()));
                            teamGUI.openMainMenu(player);
                            break;

                        case DISBAND_TEAM:
                            if (team == null || !team.isLeader(player.getUniqueId())) return;
                            String teamName = team.getName();
                            // Refuse to disband while the vault (open, else stored) still holds items
                            Player viewer = teamManager.isVaultLocked(teamName) ? plugin.getServer().getPlayer(teamManager.getVaultUser(teamName)) : null;
                            ItemStack[] vaultContents = viewer != null
                                    ? Arrays.copyOf(viewer.getOpenInventory().getTopInventory().getContents(), teamGUI.getVaultContentSize())
                                    : storageManager.loadVault(teamName, teamGUI.getVaultContentSize());
                            boolean vaultHasItems = false;
                            // A single non-air item anywhere in the contents blocks the disband.
                            for (ItemStack is : vaultContents) {
                                if (is != null && is.getType() != Material.AIR) {
                                    vaultHasItems = true;
                                    break;
                                }
                            }
                            if (vaultHasItems) {
                                player.sendMessage(plugin.msg("vault-not-empty"));
                                teamGUI.openMainMenu(player);
                                return;
                            }

                            // If vault is locked, close the viewer
                            if (teamManager.isVaultLocked(teamName)) {
                                UUID locker = teamManager.getVaultUser(teamName);
                                Player vu = plugin.getServer().getPlayer(locker);
                                if (vu != null && vu.isOnline()) {
                                    // Save the open vault before closing it
                                    int vcSize = teamGUI.getVaultContentSize();
                                    ItemStack[] vuContents = vu.getOpenInventory().getTopInventory().getContents();
                                    ItemStack[] vuSnapshot = new ItemStack[vcSize];
                                    for (int vi = 0; vi < vcSize && vi < vuContents.length; vi++) vuSnapshot[vi] = vuContents[vi];
                                    storageManager.saveVaultSync(teamName, vuSnapshot);
                                    vu.closeInventory();
                                }
                                teamManager.unlockVault(teamName);
                            }

                            // Members are told before disbandTeam runs, while the team's member
                            // map is still intact.
                            for (UUID m : team.getMembers().keySet()) {
                                Player mp = plugin.getServer().getPlayer(m);
                                if (mp != null) mp.sendMessage(plugin.msg("team-deleted"));
                            }
                            teamManager.disbandTeam(team);
                            Bukkit.broadcast(ColorUtil.component(
                                    plugin.msgRaw("team-deleted-broadcast").replace("{player}", player.getName()).replace("{name}", teamName)));
                            break;
                    }
                });

            } else if (rawSlot == slotDeny) {
                // The action is read before the entry is removed. Denying a kick returns to the
                // member list; any other action returns to the main menu.
                ConfirmContext.Action ctxAction = ctx.getAction();
                pendingConfirm.remove(player.getUniqueId());
                run(player, () -> {
                    player.closeInventory();
                    Team team = teamManager.getTeamByPlayer(player.getUniqueId());
                    if (team == null) return;
                    if (ctxAction == ConfirmContext.Action.KICK_MEMBER)
                        teamGUI.openMembersMenu(player, team);
                    else
                        teamGUI.openMainMenu(player);
                });
            }

        // ── Rol işlemleri ─────────────────────────────────────────────────
        } else if (title.startsWith(cachedRankPrefix)) {
            event.setCancelled(true);
            if (rawSlot >= topSize) return;
            UUID target = pendingRank.get(player.getUniqueId());
            // Without a staged target the rank menu just closes.
            if (target == null) { run(player, player::closeInventory); return; }
            Team team = teamManager.getTeamByPlayer(player.getUniqueId());
            if (team == null) return;

            if (rawSlot == slotMemberRole) {
                // The target is consumed on the click; setRole checks membership again inside the
                // task.
                pendingRank.remove(player.getUniqueId());
                run(player, () -> { player.closeInventory(); setRole(player, team, target, Team.ROLE_MEMBER, "Üye"); });

            } else if (rawSlot == slotOfficerRole) {
                pendingRank.remove(player.getUniqueId());
                run(player, () -> { player.closeInventory(); setRole(player, team, target, Team.ROLE_OFFICER, "Yetkili"); });

            } else if (rawSlot == slotTransfer && team.isLeader(player.getUniqueId())) {
                String targetName = name(target);
                pendingRank.remove(player.getUniqueId());
                pendingConfirm.put(player.getUniqueId(),
                        new ConfirmContext(ConfirmContext.Action.TRANSFER_LEADERSHIP, target));
                run(player, () -> { player.closeInventory(); teamGUI.openConfirmMenu(player, ConfirmContext.Action.TRANSFER_LEADERSHIP, targetName); });
            }

        // ── Kasa ──────────────────────────────────────────────────────────
        } else if (title.startsWith(cachedVaultPrefix)) {
            // The control row below the content is locked; only its close button acts.
            // Shift-clicks from the player inventory are refused when the content is full.
            int vc = teamGUI.getVaultContentSize();
            int vt = teamGUI.getVaultTotalSize();
            if (rawSlot >= vc && rawSlot < vt) {
                event.setCancelled(true);
                if (rawSlot == teamGUI.getVaultCloseSlot())
                    run(player, player::closeInventory);
                return;
            }
            // A shift-click from the player's inventory (raw slot at or above the total size) is
            // allowed only if some content slot is empty or air. Example: with all 27 content
            // slots filled, it is cancelled.
            if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY && rawSlot >= vt) {
                boolean hasEmpty = false;
                for (int i = 0; i < vc; i++) {
                    ItemStack existing = event.getInventory().getItem(i);
                    if (existing == null || existing.getType().isAir()) { hasEmpty = true; break; }
                }
                if (!hasEmpty) event.setCancelled(true);
            }
        }
    }

    /**
     * Does nothing if the target is no longer a member. Otherwise it saves the team asynchronously
     * and tells both players the role's display label.
     */
    private void setRole(Player player, Team team, UUID target, String role, String display) {
        if (!team.isMember(target)) return;
        team.setRole(target, role);
        teamManager.saveTeamAsync(team);
        String targetName = name(target);
        player.sendMessage(plugin.msg("role-set").replace("{player}", targetName).replace("{role}", display));
        Player targetPlayer = plugin.getServer().getPlayer(target);
        if (targetPlayer != null) targetPlayer.sendMessage(plugin.msg("your-role-changed").replace("{role}", display));
    }

    /**
     * Every menu action goes through FoliaUtil on the player's scheduler, so closing and opening
     * menus happens outside the click handler.
     */
    private void run(Player player, Runnable r) {
        FoliaUtil.runForPlayer(plugin, player, r);
    }

    /**
     * Drop, hotbar-swap and clone-stack actions are the only ones flagged; every other action
     * returns false.
     */
    private static boolean isHazardousAction(InventoryAction action) {
        return switch (action) {
            case DROP_ONE_SLOT,
                 DROP_ALL_SLOT,
                 HOTBAR_SWAP,
                 CLONE_STACK -> true;
            default -> false;
        };
    }

    /**
     * Lower numbers sort first; any role other than leader or officer ranks 2.
     */
    private static int rolePriority(String role) {
        return switch (role) { case Team.ROLE_LEADER -> 0; case Team.ROLE_OFFICER -> 1; default -> 2; };
    }

    /**
     * Uses the online player's name first, then the server's offline record, then a fixed fallback
     * when no name was ever known.
     */
    private String name(UUID uuid) {
        Player on = plugin.getServer().getPlayer(uuid);
        if (on != null) return on.getName();
        OfflinePlayer off = plugin.getServer().getOfflinePlayer(uuid);
        return off.getName() != null ? off.getName() : "Bilinmiyor";
    }

    /** Inventory title as plain text, or null if it cannot be read. */
    private String getTitle(InventoryView view) {
        // Callers treat null as "not a team menu", so a title that cannot be read is ignored.
        try {
            return PlainTextComponentSerializer.plainText()
                    .serialize(view.title());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses colour codes with ColorUtil and strips the formatting, giving the same plain form
     * that getTitle compares against.
     */
    private static String plain(String hex) {
        return PlainTextComponentSerializer.plainText()
                .serialize(ColorUtil.component(hex));
    }

    /**
     * Upper-cased with Locale.ROOT, so "lime_dye" becomes LIME_DYE; an unknown name gives STONE.
     */
    private static Material mat(String name) {
        try { return Material.valueOf(name.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException e) { return Material.STONE; }
    }

    /**
     * An empty lore list leaves the lore unset. If the item has no meta, it is returned unnamed.
     */
    private ItemStack makeItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(ColorUtil.component(name));
            if (!lore.isEmpty()) {
                List<Component> l = new ArrayList<>();
                for (String line : lore) l.add(ColorUtil.component(line));
                meta.lore(l);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The three fixed menus must match exactly. Rank and vault titles match by prefix because they
     * end with a player or team name.
     */
    private boolean isGuiTitle(String title) {
        return title.equals(cachedGuiTitle)
                || title.equals(cachedMembersTitle)
                || title.equals(cachedConfirmTitle)
                || title.startsWith(cachedRankPrefix)
                || title.startsWith(cachedVaultPrefix);
    }
}
