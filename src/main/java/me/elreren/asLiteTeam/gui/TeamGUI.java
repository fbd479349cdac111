/*
 * Builds the chest-style menus for a player's team: the main menu, a confirmation prompt, role
 * management, the member list and the shared vault. Each open method reads its layout from a
 * config returned by MenuManager under a fixed key ("gui", "verify", "rank", "members",
 * "storage"). Most methods cover the inventory with a filler pane first, then place configured
 * items whose placeholders are filled from Team data. A section missing from the config just skips
 * its item. openVault loads saved contents from StorageManager, records a hash of them for the
 * player, and locks the vault in TeamManager before opening it; while the lock holds, other
 * callers get a message instead of the menu.
 */
package me.elreren.asLiteTeam.gui;

import io.papermc.paper.datacomponent.DataComponentTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.elreren.asLiteTeam.AsLiteTeamPlugin;
import me.elreren.asLiteTeam.manager.MenuManager;
import me.elreren.asLiteTeam.manager.StorageManager;
import me.elreren.asLiteTeam.manager.TeamManager;
import me.elreren.asLiteTeam.manager.TeleportManager;
import me.elreren.asLiteTeam.model.Team;
import me.elreren.asLiteTeam.util.ColorUtil;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class TeamGUI {

    private final AsLiteTeamPlugin plugin;
    private final TeamManager teamManager;
    private final StorageManager storageManager;
    private final MenuManager menuManager;

    public TeamGUI(AsLiteTeamPlugin plugin, TeamManager teamManager, StorageManager storageManager, MenuManager menuManager) {
        this.plugin = plugin;
        this.teamManager = teamManager;
        this.storageManager = storageManager;
        this.menuManager = menuManager;
    }

    /**
     * Each getter reads the config through MenuManager on every call. It uses the same key and
     * default as the open method that builds that menu, so the returned titles and sizes match
     * what is shown.
     */
    public String getGuiTitle() { return menuManager.get("gui").getString("title", "&8Takım Menüsü"); }
    public String getMembersTitle() { return menuManager.get("members").getString("title", "Üyeler"); }
    public String getVaultTitlePrefix() { return menuManager.get("storage").getString("title-prefix", "&#FFD700Klan Sandığı: "); }
    public String getConfirmTitle() { return menuManager.get("verify").getString("title", "Onayla mı?"); }
    public int getVaultContentSize() { return menuManager.get("storage").getInt("content-size", 27); }
    public int getVaultTotalSize() { return menuManager.get("storage").getInt("total-size", 36); }
    public int getVaultCloseSlot() { return menuManager.get("storage").getInt("close-button.slot", 31); }

    /**
     * Sends the no-team message and opens nothing when the player has no team. Otherwise every
     * button is optional and appears only if its config section exists.
     */
    public void openMainMenu(Player player) {
        Team team = teamManager.getTeamByPlayer(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.msg("no-team-message"));
            return;
        }
        FileConfiguration cfg = menuManager.get("gui");
        // Bukkit rejects chest sizes that are not a multiple of 9, so a configured size such as 30
        // makes createInventory throw.
        int size = cfg.getInt("size", 27);
        Inventory inv = Bukkit.createInventory(null, size, ColorUtil.component(cfg.getString("title", "&8Takım Menüsü")));

        // The filler goes in first so each configured button below overwrites the pane in its own
        // slot; reversing the order would hide every button.
        fill(inv, size, cfg);

        ConfigurationSection mSec = cfg.getConfigurationSection("items.members");
        if (mSec != null) {
            // The placeholder becomes the member-map size, so a team of 3 turns "{member_count}
            // members" into "3 members".
            String n = mSec.getString("name", "Üyeler").replace("{member_count}", String.valueOf(team.getMembers().size()));
            List<String> l = replace(mSec.getStringList("lore"), "{member_count}", String.valueOf(team.getMembers().size()));
            // The head is skinned for the viewing player, not for the leader.
            inv.setItem(mSec.getInt("slot", 0), skull(player, n, l));
        }

        // resolveName checks online players first and falls back to "Bilinmiyor" when no name is
        // known.
        String leaderName = resolveName(team.getLeaderUUID());
        String ffStatus = team.isFriendlyFireEnabled() ? plugin.msgRaw("ff-status-on") : plugin.msgRaw("ff-status-off");

        ConfigurationSection iSec = cfg.getConfigurationSection("items.info");
        if (iSec != null) {
            // The name fills only three placeholders; {friendly_fire} is replaced in the lore
            // alone.
            String n = iSec.getString("name", "Takım").replace("{team_name}", team.getName()).replace("{leader}", leaderName).replace("{date}", team.getFoundingDate());
            List<String> l = replace(iSec.getStringList("lore"),
                    new String[]{"{team_name}", "{leader}", "{date}", "{friendly_fire}"},
                    new String[]{team.getName(), leaderName, team.getFoundingDate(), ffStatus});
            inv.setItem(iSec.getInt("slot", 4), item(mat(iSec.getString("material", "TOTEM_OF_UNDYING")), n, l));
        }

        ConfigurationSection vSec = cfg.getConfigurationSection("items.vault");
        if (vSec != null) {
            inv.setItem(vSec.getInt("slot", 8),
                    item(mat(vSec.getString("material", "CHEST")), vSec.getString("name", "Sandık"), vSec.getStringList("lore")));
        }

        // Team chat is tracked per player, so only one of the two sections is read. Both default
        // to slot 18, and the button shown reflects this viewer's setting.
        boolean chatOn = team.isTeamChatEnabled(player.getUniqueId());
        ConfigurationSection cSec = cfg.getConfigurationSection(chatOn ? "items.team-chat-on" : "items.team-chat-off");
        if (cSec != null) {
            inv.setItem(cSec.getInt("slot", 18),
                    item(mat(cSec.getString("material", "LIME_DYE")), cSec.getString("name", "Sohbet"), cSec.getStringList("lore")));
        }

        ConfigurationSection clSec = cfg.getConfigurationSection("items.close");
        if (clSec != null) {
            inv.setItem(clSec.getInt("slot", 22),
                    item(mat(clSec.getString("material", "IRON_DOOR")), clSec.getString("name", "Kapat"), clSec.getStringList("lore")));
        }

        ConfigurationSection lSec = cfg.getConfigurationSection("items.leave");
        if (lSec != null) {
            inv.setItem(lSec.getInt("slot", 26),
                    item(mat(lSec.getString("material", "OMINOUS_BOTTLE")), lSec.getString("name", "Ayrıl"), lSec.getStringList("lore")));
        }

        // Team Home button
        if (plugin.getConfig().getBoolean("modules.team-home.enabled", true)) {
            // Shown only while the team-home module flag is true, which is also its default. The
            // lore list is chosen by whether the team has a saved home.
            ConfigurationSection thSec = cfg.getConfigurationSection("items.team-home");
            if (thSec != null) {
                int homeSlot = thSec.getInt("slot", 20);
                String homeName = thSec.getString("name", "&#FFFFFF&#AAAAAA☏ &#FFFFFFTakım Evi");
                List<String> homeLore = new ArrayList<>();
                if (team.hasHome()) {
                    // If the stored string does not deserialize, coords stays empty and {coords}
                    // is removed from the lore.
                    Location homeLoc = TeleportManager.deserializeLocation(team.getHomeLocation());
                    String coords = "";
                    if (homeLoc != null) {
                        // The int casts truncate toward zero, so x = -12.7 is shown as -12, not
                        // -13.
                        coords = "&#AAAAAA" + homeLoc.getWorld().getName() + " &7"
                                + (int) homeLoc.getX() + ", " + (int) homeLoc.getY() + ", " + (int) homeLoc.getZ();
                    }
                    for (String line : thSec.getStringList("lore-has-home")) {
                        // The coordinate text is translated before it is inserted, and then the
                        // whole line is translated again.
                        homeLore.add(plugin.translate(line.replace("{coords}", plugin.translate(coords))));
                    }
                } else {
                    for (String line : thSec.getStringList("lore-no-home")) {
                        homeLore.add(plugin.translate(line));
                    }
                }
                inv.setItem(homeSlot, item(mat(thSec.getString("material", "RED_BED")),
                        plugin.translate(homeName), homeLore));
            }
        }

        // Team Bank button (only if the module is enabled and an economy is available)
        if (plugin.getConfig().getBoolean("modules.team-bank.enabled", true) && plugin.hasEconomy()) {
            ConfigurationSection tbSec = cfg.getConfigurationSection("items.team-bank");
            if (tbSec != null) {
                int bankSlot = tbSec.getInt("slot", 24);
                String bankName = tbSec.getString("name", "&#FFD700Takım Bankası");
                // Whole balances drop their decimals: 1500.0 shows as "1500" and 12.5 shows as
                // "12.50".
                String balanceStr = formatBalance(team.getBankBalance());
                String bankStatusStr = plugin.translate(team.isBankStatus()
                        ? tbSec.getString("status-open", "&#00FF7FAçık")
                        : tbSec.getString("status-closed", "&#FF4444Kapalı"));
                List<String> bankLore = new ArrayList<>();
                for (String line : tbSec.getStringList("lore")) {
                    bankLore.add(plugin.translate(line.replace("{balance}", balanceStr).replace("{status}", bankStatusStr)));
                }
                // The management hint lines go after the normal lore, and only for players the
                // team lets manage.
                if (team.canManage(player.getUniqueId())) {
                    for (String line : tbSec.getStringList("lore-manager")) {
                        bankLore.add(plugin.translate(line));
                    }
                }
                inv.setItem(bankSlot, item(mat(tbSec.getString("material", "GOLD_INGOT")),
                        plugin.translate(bankName), bankLore));
            }
        }

        player.openInventory(inv);
    }

    /**
     * The confirm lore is built here for each action rather than read from config, and extraInfo
     * is inserted as given. Because the switch expression has no default, adding a constant to
     * Action stops this from compiling until a case is added.
     */
    public void openConfirmMenu(Player player, ConfirmContext.Action action, String extraInfo) {
        FileConfiguration cfg = menuManager.get("verify");
        int size = cfg.getInt("size", 9);
        Inventory inv = Bukkit.createInventory(null, size, ColorUtil.component(cfg.getString("title", "Onayla mı?")));

        fill(inv, size, cfg);

        ConfigurationSection conSec = cfg.getConfigurationSection("items.confirm");
        if (conSec != null) {
            String lore = switch (action) {
                case LEAVE_TEAM -> "&#AAAAAA Takımından ayrılmak için tıkla.";
                case KICK_MEMBER -> "&#AAAAAA " + extraInfo + " adlı oyuncuyu atmak için tıkla.";
                case TRANSFER_LEADERSHIP -> "&#AAAAAA " + extraInfo + " adlı oyuncuya liderliği devretmek için tıkla.";
                case DISBAND_TEAM -> "&#AAAAAA " + extraInfo + " takımını dağıtmak için tıkla.";
            };
            // List.of(lore) makes the switch text the only lore line; any lore configured under
            // items.confirm is not used.
            inv.setItem(conSec.getInt("slot", 2), item(mat(conSec.getString("material", "LIME_DYE")), conSec.getString("name", "Onayla"), List.of(lore)));
        }

        ConfigurationSection denSec = cfg.getConfigurationSection("items.deny");
        if (denSec != null) {
            inv.setItem(denSec.getInt("slot", 6), item(mat(denSec.getString("material", "RED_DYE")), denSec.getString("name", "Reddet"), denSec.getStringList("lore")));
        }

        player.openInventory(inv);
    }

    /**
     * The target's name is resolved once and used both in the title's {target} and in the transfer
     * button.
     */
    public void openRankMenu(Player viewer, UUID targetUUID, Team team) {
        String targetName = resolveName(targetUUID);
        String currentRole = team.getRole(targetUUID);
        FileConfiguration cfg = menuManager.get("rank");
        Inventory inv = Bukkit.createInventory(null, cfg.getInt("size", 27), 
                ColorUtil.component(cfg.getString("title", "Rol Yönetimi: {target}").replace("{target}", targetName)));

        fill(inv, cfg.getInt("size", 27), cfg);

        String indicator = cfg.getString("current-role-indicator", "► Mevcut Rol");

        ConfigurationSection mrSec = cfg.getConfigurationSection("items.member-role");
        if (mrSec != null) {
            List<String> l = new ArrayList<>(mrSec.getStringList("lore"));
            // The indicator is added only to the button that matches the target's current role, so
            // a leader target gets it on neither button.
            if (currentRole.equals(Team.ROLE_MEMBER)) l.add(indicator);
            inv.setItem(mrSec.getInt("slot", 11),
                    item(mat(mrSec.getString("material", "COAL")), mrSec.getString("name", "Üye"), l));
        }

        ConfigurationSection orSec = cfg.getConfigurationSection("items.officer-role");
        if (orSec != null) {
            List<String> l = new ArrayList<>(orSec.getStringList("lore"));
            if (currentRole.equals(Team.ROLE_OFFICER)) l.add(indicator);
            inv.setItem(orSec.getInt("slot", 13),
                    item(mat(orSec.getString("material", "DIAMOND")), orSec.getString("name", "Yetkili"), l));
        }

        // Only the team leader sees the transfer button; officers get just the two role buttons.
        if (team.isLeader(viewer.getUniqueId())) {
            ConfigurationSection tlSec = cfg.getConfigurationSection("items.transfer-leadership");
            if (tlSec != null) {
                List<String> l = replace(tlSec.getStringList("lore"), "{target}", targetName);
                inv.setItem(tlSec.getInt("slot", 15),
                        item(mat(tlSec.getString("material", "EMERALD")), tlSec.getString("name", "Liderliği Devret").replace("{target}", targetName), l));
            }
        }

        viewer.openInventory(inv);
    }

    /**
     * Lists members as heads in the inner area of the inventory, with role, online status, kills
     * and deaths in the lore, plus a back button.
     */
    public void openMembersMenu(Player player, Team team) {
        FileConfiguration cfg = menuManager.get("members");
        int size = cfg.getInt("size", 45);
        int backSlot = cfg.getInt("back-button-slot", 40);
        Inventory inv = Bukkit.createInventory(null, size, ColorUtil.component(cfg.getString("title", "Üyeler")));

        fill(inv, size, cfg);

        // Inner slots skip the top row, the bottom row and the first and last columns. For size 45
        // that gives rows 1–3 and columns 1–7: slots 10–16, 19–25 and 28–34, 21 in all. The back
        // slot (40) is in the bottom row, so the check below only matters when it is set inside
        // that area.
        int totalRows = size / 9;
        List<Integer> inner = new ArrayList<>();
        for (int row = 1; row <= totalRows - 2; row++) {
            for (int col = 1; col <= 7; col++) {
                int s = row * 9 + col;
                if (s != backSlot) inner.add(s);
            }
        }

        String roleLider = cfg.getString("roles.leader", "&#FFD700Lider");
        String roleYetkili = cfg.getString("roles.officer", "&#00BFFFYetkili");
        String roleUye = cfg.getString("roles.member", "&#AAAAAAÜye");
        String statusOn = cfg.getString("status.online", "&#00FF7FÇevrimiçi");
        String statusOff = cfg.getString("status.offline", "&#FF4444Çevrimdışı");
        List<String> mLore = cfg.getStringList("member-lore");
        List<String> mgLore = cfg.getStringList("manager-lore");

        List<UUID> sorted = new ArrayList<>(team.getMembers().keySet());
        // Sorts by leader 0, officer 1, member 2. List.sort is stable, so players with the same
        // role keep the key-set order of the member map.
        sorted.sort((a, b) -> rolePriority(team.getRole(a)) - rolePriority(team.getRole(b)));

        int idx = 0;
        for (UUID uuid : sorted) {
            // Members beyond the number of inner slots are not shown, because the menu has no
            // paging.
            if (idx >= inner.size()) break;
            String role = team.getRole(uuid);
            String memberName = resolveName(uuid);
            Player onlinePlayer = Bukkit.getPlayer(uuid);
            boolean online = onlinePlayer != null;

            String roleDisplay = switch (role) { case Team.ROLE_LEADER -> roleLider; case Team.ROLE_OFFICER -> roleYetkili; default -> roleUye; };
            String statusDisplay = online ? statusOn : statusOff;

            // The offline handle is used only to skin the head, so offline members still show
            // their own face.
            OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
            int kills = 0;
            int deaths = 0;
            // Statistics are read only for online members; offline members and any exception
            // thrown while reading leave both counts at 0.
            if (onlinePlayer != null) {
                try {
                    kills = onlinePlayer.getStatistic(Statistic.PLAYER_KILLS);
                    deaths = onlinePlayer.getStatistic(Statistic.DEATHS);
                } catch (Exception ignored) {}
            }

            List<Component> lore = new ArrayList<>();
            for (String line : mLore) {
                lore.add(ColorUtil.component(line.replace("{role}", roleDisplay).replace("{status}", statusDisplay)
                        .replace("{kills}", String.valueOf(kills))
                        .replace("{deaths}", String.valueOf(deaths))));
            }
            // Management lines are added when the viewer may manage and the listed member is not
            // the leader, so the leader's own head never offers them.
            if (team.canManage(player.getUniqueId()) && !team.isLeader(uuid)) {
                for (String line : mgLore) {
                    lore.add(ColorUtil.component(line));
                }
            }

            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta sm = (SkullMeta) head.getItemMeta();
            if (sm != null) {
                sm.setOwningPlayer(op);
                sm.displayName(ColorUtil.component("&#FFFFFF" + memberName));
                sm.lore(lore);
                head.setItemMeta(sm);
            }
            // idx moves forward only when a head is placed, which keeps the heads packed into
            // consecutive inner slots.
            inv.setItem(inner.get(idx++), head);
        }

        ConfigurationSection bSec = cfg.getConfigurationSection("back-button");
        if (bSec != null) {
            inv.setItem(backSlot,
                    item(mat(bSec.getString("material", "IRON_DOOR")), bSec.getString("name", "Geri"), bSec.getStringList("lore")));
        }

        player.openInventory(inv);
    }

    /**
     * Refuses to open while the team's vault is locked and names the player holding it, or
     * "Bilinmiyor" when no user is recorded.
     */
    public void openVault(Player player, Team team) {
        if (teamManager.isVaultLocked(team.getName())) {
            UUID locker = teamManager.getVaultUser(team.getName());
            player.sendMessage(plugin.msg("vault-in-use")
                    .replace("{player}", locker != null ? resolveName(locker) : "Bilinmiyor"));
            return;
        }

        FileConfiguration cfg = menuManager.get("storage");
        int contentSize = cfg.getInt("content-size", 27);
        int totalSize = cfg.getInt("total-size", 36);

        Inventory inv = Bukkit.createInventory(null, totalSize, ColorUtil.component(getVaultTitlePrefix() + team.getName()));

        // The loop reads contents up to contentSize, so the loaded array must have at least that
        // many entries.
        ItemStack[] contents = storageManager.loadVault(team.getName(), contentSize);
        for (int i = 0; i < contentSize; i++) inv.setItem(i, contents[i]);

        // Record a hash of the loaded contents for this player
        storageManager.recordOpenHash(player.getUniqueId(), contents);

        // The filler is placed only from contentSize to totalSize - 1, leaving the storage slots
        // free. With 27 and 36, slots 27–35 get panes and the close button then takes slot 31.
        ConfigurationSection fSec = cfg.getConfigurationSection("filler");
        Material fillerMat = fSec != null ? mat(fSec.getString("material", "GRAY_STAINED_GLASS_PANE")) : Material.GRAY_STAINED_GLASS_PANE;
        String fillerName = fSec != null ? fSec.getString("name", " ") : " ";
        ItemStack glass = item(fillerMat, fillerName, List.of());
        for (int i = contentSize; i < totalSize; i++) inv.setItem(i, glass);

        ConfigurationSection cSec = cfg.getConfigurationSection("close-button");
        if (cSec != null) {
            inv.setItem(cSec.getInt("slot", 31),
                    item(mat(cSec.getString("material", "IRON_DOOR")), cSec.getString("name", "Kapat"), cSec.getStringList("lore")));
        }

        // The lock is taken just before the inventory opens, so later calls for the same team take
        // the locked branch above until it is cleared.
        teamManager.lockVault(team.getName(), player.getUniqueId());
        player.openInventory(inv);
        player.sendMessage(plugin.msg("vault-opened"));
    }

    /**
     * With no filler section this does nothing and unset slots stay empty.
     */
    private void fill(Inventory inv, int size, FileConfiguration cfg) {
        ConfigurationSection sec = cfg.getConfigurationSection("filler");
        if (sec == null) return;
        ItemStack filler = item(mat(sec.getString("material", "GRAY_STAINED_GLASS_PANE")), sec.getString("name", " "), List.of());
        for (int i = 0; i < size; i++) inv.setItem(i, filler);
    }

    /**
     * Builds a named item with its extra tooltips hidden. Blank lore lines are dropped, and an
     * empty lore list leaves the lore unset.
     */
    private ItemStack item(Material material, String name, List<String> lore) {
        ItemStack is = new ItemStack(material);
        ItemMeta meta = is.getItemMeta();
        if (meta != null) {
            meta.displayName(ColorUtil.component(name));
            meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP, ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_UNBREAKABLE);
            if (!lore.isEmpty()) {
                List<Component> l = new ArrayList<>();
                for (String line : lore) {
                    if (!line.isEmpty()) l.add(ColorUtil.component(line));
                }
                meta.lore(l);
            }
            is.setItemMeta(meta);
        }
        // Removes the amplifier component so an ominous bottle, such as the default leave button,
        // shows no amplifier data. Exceptions are ignored, so items without the component come
        // through unchanged.
        try { is.unsetData(DataComponentTypes.OMINOUS_BOTTLE_AMPLIFIER); } catch (Exception ignored) {}
        return is;
    }

    /**
     * Same as item() but as a player head skinned for owner, and without the hide flags or the
     * component removal.
     */
    private ItemStack skull(Player owner, String name, List<String> lore) {
        ItemStack is = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) is.getItemMeta();
        if (meta != null) {
            meta.setOwningPlayer(owner);
            meta.displayName(ColorUtil.component(name));
            if (!lore.isEmpty()) {
                List<Component> l = new ArrayList<>();
                for (String line : lore) {
                    if (!line.isEmpty()) l.add(ColorUtil.component(line));
                }
                meta.lore(l);
            }
            is.setItemMeta(meta);
        }
        return is;
    }

    /**
     * Material names are uppercased with the ROOT locale so a Turkish default locale does not turn
     * "i" into a dotted capital I. Unknown names fall back to STONE instead of throwing.
     */
    private static Material mat(String name) {
        try {
            return Material.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return Material.STONE;
        }
    }

    /**
     * A lower number sorts first; any role other than leader or officer counts as a member.
     */
    private static int rolePriority(String role) {
        return switch (role) { case Team.ROLE_LEADER -> 0; case Team.ROLE_OFFICER -> 1; default -> 2; };
    }

    /**
     * Returns a new list, leaving the config's list untouched.
     */
    private List<String> replace(List<String> list, String key, String val) {
        List<String> r = new ArrayList<>();
        for (String s : list) r.add(s.replace(key, val));
        return r;
    }

    /**
     * Keys are applied in order to every line, so a value that contains a later key is replaced
     * again. vals must be at least as long as keys, or the loop throws.
     */
    private List<String> replace(List<String> list, String[] keys, String[] vals) {
        List<String> r = new ArrayList<>(list);
        for (int i = 0; i < keys.length; i++) {
            String k = keys[i], v = vals[i];
            r.replaceAll(s -> s.replace(k, v));
        }
        return r;
    }

    /**
     * Online players are checked first and the offline lookup after it, with "Bilinmiyor" when
     * neither gives a name.
     */
    private String resolveName(UUID uuid) {
        Player on = Bukkit.getPlayer(uuid);
        if (on != null) return on.getName();
        OfflinePlayer off = Bukkit.getOfflinePlayer(uuid);
        return off.getName() != null ? off.getName() : "Bilinmiyor";
    }

    /**
     * Finite whole values print as a long, so 250.0 shows as "250". Other values use two decimals
     * with the default locale's separator, so 12.5 may show as "12,50". NaN and infinities skip
     * the first branch and are formatted as text.
     */
    static String formatBalance(double value) {
        if (value == Math.floor(value) && !Double.isInfinite(value)) {
            return String.valueOf((long) value);
        }
        return String.format("%.2f", value);
    }
}
