/*
 * Shows the viewer's online teammates as player heads in a chest menu and starts a teleport warmup
 * to whichever head is clicked. open collects online members other than the viewer, sizes the menu
 * to fit them, and records which slot holds which member in slotMap under the viewer's UUID.
 * onInventoryClick finds the menu by comparing its plain-text title with cachedTpTitle, resolves
 * the clicked slot through that map and hands off to TeleportManager.startWarmup. onInventoryClose
 * removes the viewer's entry, so each slot map lasts only from open to close.
 */
package me.elreren.asLiteTeam.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.elreren.asLiteTeam.AsLiteTeamPlugin;
import me.elreren.asLiteTeam.manager.MenuManager;
import me.elreren.asLiteTeam.manager.TeleportManager;
import me.elreren.asLiteTeam.model.Team;
import me.elreren.asLiteTeam.util.ColorUtil;
import me.elreren.asLiteTeam.util.FoliaUtil;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Interactive team teleport GUI.
 * Dynamically shows all online team members.
 */
public class TeamTpGUI implements Listener {

    private final AsLiteTeamPlugin plugin;
    private final TeleportManager teleportManager;
    private final MenuManager menuManager;
    /**
     * Maps each viewer UUID to a map from slot to target member UUID; open replaces the viewer's
     * entry each time.
     */
    private final ConcurrentHashMap<UUID, Map<Integer, UUID>> slotMap = new ConcurrentHashMap<>();
    private String cachedTpTitle;

    public TeamTpGUI(AsLiteTeamPlugin plugin, TeleportManager teleportManager,
                     MenuManager menuManager) {
        this.plugin = plugin;
        this.teleportManager = teleportManager;
        this.menuManager = menuManager;
        reloadCache();
    }

    /** Refresh cached title from the current teleport menu config. */
    public void reloadCache() {
        // Must run again after the teleport menu config changes, or clicks and closes on the menu
        // will no longer match its title.
        FileConfiguration cfg = menuManager.get("teleport");
        if (cfg != null) {
            cachedTpTitle = plain(cfg.getString("title", "&8Team Teleport"));
        } else {
            cachedTpTitle = plain("&8Team Teleport");
        }
    }

    public void open(Player player, Team team) {
        FileConfiguration cfg = menuManager.get("teleport");
        String titleRaw = cfg != null ? cfg.getString("title", "&8Team Teleport") : "&8Team Teleport";
        Component title = ColorUtil.component(titleRaw);

        // Collect online team members (excluding self)
        List<Player> onlineMembers = new ArrayList<>();
        for (UUID memberUUID : team.getMembers().keySet()) {
            // The viewer is skipped, and members with no online Player object are left out.
            if (memberUUID.equals(player.getUniqueId())) continue;
            Player member = Bukkit.getPlayer(memberUUID);
            if (member != null && member.isOnline()) {
                onlineMembers.add(member);
            }
        }

        // With nobody to show, only a message is sent and no slotMap entry is created.
        if (onlineMembers.isEmpty()) {
            player.sendMessage(plugin.msg("tp-no-online-members"));
            return;
        }

        // 2 filler rows + enough rows to fit heads
        int rows = Math.min(6, (int) Math.ceil(onlineMembers.size() / 7.0) + 2);
        // Rows are head rows (seven per row) plus a top and bottom filler row, capped at six: 1
        // member gives 3 rows, 8 give ceil(8/7)+2 = 4 rows (36 slots), 40 give 8 capped to 6; this
        // floor keeps the minimum at three rows.
        rows = Math.max(rows, 3);
        int size = rows * 9;

        Inventory inv = Bukkit.createInventory(null, size, title);

        // Fill background
        Material fillerMat = parseMaterial(cfg, "filler.material", "GRAY_STAINED_GLASS_PANE");
        String fillerName = cfg != null ? cfg.getString("filler.name", " ") : " ";
        ItemStack filler = makeFiller(fillerMat, fillerName);
        // Filler covers every slot first, so the border and any unused inner slots stay filler.
        for (int i = 0; i < size; i++) inv.setItem(i, filler);

        // Place player heads in inner slots
        Map<Integer, UUID> thisSlotMap = new ConcurrentHashMap<>();
        // Heads fill rows 1 to rows-2, columns 1 to 7, at slot row*9+col: the first head lands on
        // 10 and the eighth on 19. Six rows hold at most 28 heads, and the loops end before
        // placing anyone beyond that.
        int memberIdx = 0;
        outer:
        for (int row = 1; row < rows - 1; row++) {
            for (int col = 1; col <= 7; col++) {
                if (memberIdx >= onlineMembers.size()) break outer;
                Player member = onlineMembers.get(memberIdx++);
                int slot = row * 9 + col;
                ItemStack head = buildHead(member, cfg, team);
                inv.setItem(slot, head);
                thisSlotMap.put(slot, member.getUniqueId());
            }
        }

        // The map is stored before the inventory opens, so a click cannot arrive before its slot
        // lookup exists.
        slotMap.put(player.getUniqueId(), thisSlotMap);
        FoliaUtil.runForPlayer(plugin, player, () -> player.openInventory(inv));
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        // Matched by plain title like the settings menu; the click is cancelled before the slot is
        // examined.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String title = getTitle(event.getView());
        if (title == null || !title.equals(cachedTpTitle)) return;
        event.setCancelled(true);

        int topSize = event.getInventory().getSize();
        int rawSlot = event.getRawSlot();
        // Only raw slots inside the menu are handled; clicks in the player's own inventory are
        // cancelled but otherwise ignored.
        if (rawSlot < 0 || rawSlot >= topSize) return;

        Map<Integer, UUID> thisSlotMap = slotMap.get(player.getUniqueId());
        if (thisSlotMap == null) return;

        UUID targetUUID = thisSlotMap.get(rawSlot);
        // Filler and border slots have no mapping and do nothing.
        if (targetUUID == null) return;

        Player target = Bukkit.getPlayer(targetUUID);
        // The target went offline after the menu opened; "{target}" becomes "?" and the menu is
        // closed.
        if (target == null || !target.isOnline()) {
            player.sendMessage(plugin.msg("tp-target-offline").replace("{target}", "?"));
            FoliaUtil.runForPlayer(plugin, player, player::closeInventory);
            return;
        }

        // Closing comes before the warmup starts, and both run on the player's scheduler.
        FoliaUtil.runForPlayer(plugin, player,
                () -> {
                    player.closeInventory();
                    teleportManager.startWarmup(player, target);
                });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        // MONITOR priority only cleans up; closing any view with the same plain title removes the
        // viewer's slot map.
        if (!(event.getPlayer() instanceof Player player)) return;
        String title = getTitle(event.getView());
        if (title != null && title.equals(cachedTpTitle)) {
            slotMap.remove(player.getUniqueId());
        }
    }

    private ItemStack buildHead(Player member, FileConfiguration cfg, Team team) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        if (meta == null) return head;

        // The skull owner is set by the member's UUID through an OfflinePlayer.
        meta.setOwningPlayer(Bukkit.getOfflinePlayer(member.getUniqueId()));
        String nameTemplate = cfg != null ? cfg.getString("member-head.name", "&#00BFFF{player}") : "&#00BFFF{player}";
        // "{player}" in the name template becomes the member's current name.
        meta.displayName(ColorUtil.component(nameTemplate.replace("{player}", member.getName())));

        List<String> loreTemplate = cfg != null ? cfg.getStringList("member-head.lore") : List.of();
        // Role text is looked up only when lore lines are configured, since it is used only there.
        if (!loreTemplate.isEmpty()) {
            FileConfiguration membersCfg = menuManager.get("members");
            String roleKey = team.getRole(member.getUniqueId());
            // Role display strings come from the members menu config: leader, officer, and every
            // other role key shown as member.
            String roleDisplay = switch (roleKey) {
                case Team.ROLE_LEADER  -> membersCfg != null ? membersCfg.getString("roles.leader",  "&#FFD700Lider")   : "&#FFD700Lider";
                case Team.ROLE_OFFICER -> membersCfg != null ? membersCfg.getString("roles.officer", "&#00BFFFYetkili") : "&#00BFFFYetkili";
                default        -> membersCfg != null ? membersCfg.getString("roles.member",  "&#AAAAAAÜye")     : "&#AAAAAAÜye";
            };
            List<Component> lore = new ArrayList<>();
            for (String line : loreTemplate) {
                lore.add(ColorUtil.component(
                        line.replace("{player}", member.getName())
                                .replace("{role}", roleDisplay)));
            }
            meta.lore(lore);
        }

        head.setItemMeta(meta);
        return head;
    }

    private ItemStack makeFiller(Material mat, String name) {
        // Filler gets only a display name and no lore.
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(ColorUtil.component(name));
            item.setItemMeta(meta);
        }
        return item;
    }

    private Material parseMaterial(FileConfiguration cfg, String key, String def) {
        // Same lookup as in the settings menu, but without a null-key check; unknown names become
        // a gray glass pane.
        String val = cfg != null ? cfg.getString(key, def) : def;
        try {
            return Material.valueOf(val.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return Material.GRAY_STAINED_GLASS_PANE;
        }
    }

    private String getTitle(InventoryView view) {
        try {
            // Returns null on any failure, which both event handlers treat as a different menu.
            return PlainTextComponentSerializer.plainText().serialize(view.title());
        } catch (Exception e) { return null; }
    }

    private static String plain(String hex) {
        // Same colour-then-plain-text pipeline as the open title, so cachedTpTitle matches the
        // title of an open view.
        return PlainTextComponentSerializer.plainText().serialize(ColorUtil.component(hex));
    }
}
