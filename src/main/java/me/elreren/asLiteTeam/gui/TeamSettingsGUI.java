/*
 * Builds a leader-only settings chest menu and handles clicks in it. open checks leadership, lays
 * down filler, then adds home, friendly-fire, bank-status and close buttons according to module
 * flags and the menu config, and opens the inventory on the player's scheduler. onInventoryClick
 * recognises the menu only by comparing the plain-text view title with cachedTitle, so reloadCache
 * must run whenever the settings menu config changes. A click on a setting changes the Team, saves
 * it asynchronously, messages the player and redraws only that one button from the new team state.
 */
package me.elreren.asLiteTeam.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.elreren.asLiteTeam.AsLiteTeamPlugin;
import me.elreren.asLiteTeam.manager.MenuManager;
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
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Team Settings GUI, available to the team leader only.
 *
 * Features:
 *  - Set Team Home (slot 11)
 *  - Friendly Fire Toggle (slot 13)
 *  - Bank Status Toggle (slot 15, hidden when the team bank module is disabled or no economy is present)
 *  - Close (slot 22)
 */
public class TeamSettingsGUI implements Listener {

    /**
     * Slot layout shared by open and onInventoryClick; in the default 27-slot menu the three
     * settings sit in the middle row and the close button in the bottom row.
     */
    private static final int SLOT_HOME        = 11;
    private static final int SLOT_FF          = 13;
    private static final int SLOT_BANK_STATUS = 15;
    private static final int SLOT_CLOSE       = 22;

    private final AsLiteTeamPlugin plugin;
    private final TeamManager teamManager;
    private final MenuManager menuManager;
    /**
     * Colour-stripped settings title; it is the only thing that tells this menu apart from other
     * inventories in click events.
     */
    private String cachedTitle;

    public TeamSettingsGUI(AsLiteTeamPlugin plugin, TeamManager teamManager,
                           MenuManager menuManager) {
        this.plugin = plugin;
        this.teamManager = teamManager;
        this.menuManager = menuManager;
        reloadCache();
    }

    /**
     * Reads "title" (or the built-in default when the menu config is absent) and strips colour
     * codes, so the result equals the plain-text serialisation of an open view's title.
     */
    public void reloadCache() {
        FileConfiguration cfg = menuManager.get("settings");
        String raw = cfg != null ? cfg.getString("title", "&8Takım Ayarları") : "&8Takım Ayarları";
        cachedTitle = plain(raw);
    }

    public boolean isEnabled() {
        // The module flag counts as enabled when the key is missing.
        return plugin.getConfig().getBoolean("modules.team-settings.enabled", true);
    }

    // ===================== OPEN =====================

    public void open(Player player, Team team) {
        // Non-leaders get only a message and no menu; the click handler checks leadership again
        // when a button is clicked.
        if (!team.isLeader(player.getUniqueId())) {
            player.sendMessage(plugin.msg("settings-not-leader"));
            return;
        }

        FileConfiguration cfg = menuManager.get("settings");
        String titleRaw = cfg != null ? cfg.getString("title", "&8Takım Ayarları") : "&8Takım Ayarları";
        // The size defaults to 27 and drives both the inventory and the filler loop below.
        int size = cfg != null ? cfg.getInt("size", 27) : 27;

        Component title = ColorUtil.component(titleRaw);
        Inventory inv = Bukkit.createInventory(null, size, title);

        // Filler
        Material fillerMat = parseMat(cfg, "filler.material", "GRAY_STAINED_GLASS_PANE");
        String fillerName = cfg != null ? cfg.getString("filler.name", " ") : " ";
        ItemStack filler = makeItem(fillerMat, fillerName, List.of());
        // Every slot gets filler first, and the buttons overwrite it, so a disabled module leaves
        // plain filler in its slot.
        for (int i = 0; i < size; i++) inv.setItem(i, filler);

        // Set Home button
        if (plugin.getConfig().getBoolean("modules.team-home.enabled", true)) {
            // Each module flag defaults to true, and the click handler tests the same flag, so a
            // hidden button's slot does nothing when clicked.
            inv.setItem(SLOT_HOME, buildHomeItem(team));
        }

        // Friendly Fire toggle
        if (plugin.getConfig().getBoolean("modules.friendly-fire.enabled", true)) {
            inv.setItem(SLOT_FF, buildFfItem(team, cfg));
        }

        // Bank Status toggle
        if (plugin.getConfig().getBoolean("modules.team-bank.enabled", true) && plugin.hasEconomy()) {
            // The bank toggle needs both the module flag and an economy; the click handler
            // requires the same pair.
            inv.setItem(SLOT_BANK_STATUS, buildBankStatusItem(team));
        }

        // Close
        String closeMat = cfg != null ? cfg.getString("close-button.material", "IRON_DOOR") : "IRON_DOOR";
        String closeName = cfg != null ? cfg.getString("close-button.name", "&#FF4444Kapat") : "&#FF4444Kapat";
        List<String> closeLore = cfg != null ? cfg.getStringList("close-button.lore") : List.of();
        // Passing a null config and key makes parseMat use closeMat directly; an unknown material
        // name becomes a gray glass pane.
        inv.setItem(SLOT_CLOSE, makeItem(parseMat(null, null, closeMat), closeName, closeLore));

        // The inventory is built here but opened through FoliaUtil on the player's scheduler.
        FoliaUtil.runForPlayer(plugin, player, () -> player.openInventory(inv));
    }

    // ===================== CLICK =====================

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String title = getViewTitle(event.getView());
        // Title equality is the only check, so any inventory with the same plain title is handled
        // and cancelled as this menu.
        if (title == null || !title.equals(cachedTitle)) return;
        // Cancelling before the slot check blocks item movement in both this menu and the player's
        // own inventory while the view is open.
        event.setCancelled(true);

        int top = event.getInventory().getSize();
        int slot = event.getRawSlot();
        // Raw slots 0 to size-1 are the menu; clicks in the player inventory (raw slot at least
        // size) or outside the window (negative) stop here.
        if (slot < 0 || slot >= top) return;

        // Close needs no team lookup, so it works even for a player who has left the team.
        if (slot == SLOT_CLOSE) {
            FoliaUtil.runForPlayer(plugin, player, player::closeInventory);
            return;
        }

        Team team = teamManager.getTeamByPlayer(player.getUniqueId());
        // The team is looked up again at click time; a player without a team or no longer leader
        // gets nothing, and the click stays cancelled.
        if (team == null || !team.isLeader(player.getUniqueId())) return;

        if (slot == SLOT_HOME && plugin.getConfig().getBoolean("modules.team-home.enabled", true)) {
            // The home is set to where the player stands now, stored as a serialized location
            // string.
            String serialized = TeleportManager.serializeLocation(player.getLocation());
            team.setHomeLocation(serialized);
            // The save runs asynchronously and a failure is only logged; the confirmation below is
            // sent without waiting for the save to finish.
            plugin.getDatabaseManager().getProvider().saveTeam(team)
                    .exceptionally(ex -> {
                        plugin.getLogger().warning("[Settings] Home kaydedilemedi: " + ex.getMessage());
                        return null;
                    });
            player.sendMessage(plugin.msg("settings-home-set"));
            // The new item is built now from the updated team and placed later on the player's
            // scheduler; the size check keeps the write within bounds of whatever top inventory is
            // open then.
            ItemStack updated = buildHomeItem(team);
            FoliaUtil.runForPlayer(plugin, player,
                    () -> {
                        Inventory openInv = player.getOpenInventory().getTopInventory();
                        if (openInv != null && openInv.getSize() > SLOT_HOME) openInv.setItem(SLOT_HOME, updated);
                    });

        } else if (slot == SLOT_FF && plugin.getConfig().getBoolean("modules.friendly-fire.enabled", true)) {
            // Flips the current value and saves it through TeamManager; for example, off becomes
            // true, sends "settings-ff-enabled" and redraws the button as lime concrete by
            // default.
            boolean newVal = !team.isFriendlyFireEnabled();
            team.setFriendlyFireEnabled(newVal);
            teamManager.saveTeamAsync(team);
            String msgKey = newVal ? "settings-ff-enabled" : "settings-ff-disabled";
            player.sendMessage(plugin.msg(msgKey));
            // The menu config is read again so the redrawn button uses the current on/off keys.
            FileConfiguration cfg = menuManager.get("settings");
            ItemStack updated = buildFfItem(team, cfg);
            FoliaUtil.runForPlayer(plugin, player,
                    () -> {
                        Inventory openInv = player.getOpenInventory().getTopInventory();
                        if (openInv != null && openInv.getSize() > SLOT_FF) openInv.setItem(SLOT_FF, updated);
                    });

        } else if (slot == SLOT_BANK_STATUS
                && plugin.getConfig().getBoolean("modules.team-bank.enabled", true)
                && plugin.hasEconomy()) {
            // Flips the bank status, saves it through the database provider with a logged failure,
            // and redraws the emerald/coal button.
            boolean newStatus = !team.isBankStatus();
            team.setBankStatus(newStatus);
            plugin.getDatabaseManager().getProvider().saveTeam(team)
                    .exceptionally(ex -> {
                        plugin.getLogger().warning("[Settings] BankStatus kaydedilemedi: " + ex.getMessage());
                        return null;
                    });
            String msgKey = newStatus ? "settings-bank-opened" : "settings-bank-closed";
            player.sendMessage(plugin.msg(msgKey));
            ItemStack updated = buildBankStatusItem(team);
            FoliaUtil.runForPlayer(plugin, player,
                    () -> {
                        Inventory openInv = player.getOpenInventory().getTopInventory();
                        if (openInv != null && openInv.getSize() > SLOT_BANK_STATUS) openInv.setItem(SLOT_BANK_STATUS, updated);
                    });
        }
    }

    // ===================== ITEM BUILDERS =====================

    private ItemStack buildHomeItem(Team team) {
        // When the stored home deserializes, the first lore line shows its world and coordinates
        // cast to int, which truncates toward zero (x -12.7 shows as -12).
        List<String> lore = new ArrayList<>();
        if (team.hasHome()) {
            Location loc = TeleportManager.deserializeLocation(team.getHomeLocation());
            // If deserializing gives null, the coordinate line is left out but the click hint is
            // still added.
            if (loc != null) {
                lore.add(plugin.translate("&#AAAAAA" + loc.getWorld().getName() +
                        " &7" + (int) loc.getX() + ", " + (int) loc.getY() + ", " + (int) loc.getZ()));
            }
            lore.add(plugin.translate("&#89CFF0Tıkla: mevcut konuma yeniden ayarla"));
        } else {
            lore.add(plugin.translate("&#FF6B6BHenüz ev yok."));
            lore.add(plugin.translate("&#89CFF0Tıkla: bu konumu ev olarak ayarla"));
        }
        return makeItem(Material.RED_BED, plugin.translate("&#FFFFFFTakım Evi Ayarla"), lore);
    }

    private ItemStack buildFfItem(Team team, FileConfiguration cfg) {
        boolean ffOn = team.isFriendlyFireEnabled();
        // Each key and default is chosen by the current state, so the button always shows the
        // state the team is in now.
        String matKey  = ffOn ? "friendly-fire-on.material"  : "friendly-fire-off.material";
        String nameKey = ffOn ? "friendly-fire-on.name"      : "friendly-fire-off.name";
        String loreKey = ffOn ? "friendly-fire-on.lore"      : "friendly-fire-off.lore";
        String defMat  = ffOn ? "LIME_CONCRETE"              : "RED_CONCRETE";
        String defName = ffOn ? "&#00FF7FDost Ateşi: Açık"  : "&#FF4444Dost Ateşi: Kapalı";
        Material mat   = parseMat(cfg, matKey, defMat);
        String name    = cfg != null ? cfg.getString(nameKey, defName) : defName;
        // With no menu config, or no lore under the key, the list is empty and makeItem sets no
        // lore.
        List<String> lore = cfg != null ? cfg.getStringList(loreKey) : List.of();
        return makeItem(mat, name, lore);
    }

    private ItemStack buildBankStatusItem(Team team) {
        // Name, lore and material are fixed in code rather than read from the menu config: EMERALD
        // when open, COAL when closed.
        boolean open = team.isBankStatus();
        String name = open
                ? plugin.translate("&#00FF7FBanka Durumu: Açık")
                : plugin.translate("&#FF4444Banka Durumu: Kapalı");
        List<String> lore = new ArrayList<>();
        lore.add(plugin.translate(open
                ? "&#AAAAAATüm üyeler işlem yapabilir."
                : "&#AAAAAAYalnızca lider işlem yapabilir."));
        lore.add(plugin.translate("&#89CFF0Tıkla: değiştir"));
        Material mat = open ? Material.EMERALD : Material.COAL;
        return makeItem(mat, name, lore);
    }

    // ===================== HELPERS =====================

    private ItemStack makeItem(Material mat, String name, List<String> lore) {
        // The name and each lore line pass through ColorUtil; an empty lore list leaves the item's
        // lore untouched.
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        // Materials with no item meta (such as AIR) are returned bare, without name or lore.
        if (meta == null) return item;
        meta.displayName(ColorUtil.component(name));
        if (!lore.isEmpty()) {
            List<Component> components = new ArrayList<>();
            for (String line : lore) components.add(ColorUtil.component(line));
            meta.lore(components);
        }
        item.setItemMeta(meta);
        return item;
    }

    private Material parseMat(FileConfiguration cfg, String key, String def) {
        // The config is read only when both the config and the key are given; otherwise def is
        // used directly.
        String val = (cfg != null && key != null) ? cfg.getString(key, def) : def;
        try {
            // Upper-casing with Locale.ROOT lets config values such as "iron_door" resolve to
            // IRON_DOOR; unrecognised names fall back to a gray glass pane.
            return Material.valueOf(val.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return Material.GRAY_STAINED_GLASS_PANE;
        }
    }

    private String getViewTitle(InventoryView view) {
        try {
            // Any failure returns null, and the click handler then ignores the event.
            return PlainTextComponentSerializer.plainText().serialize(view.title());
        } catch (Exception e) { return null; }
    }

    private static String plain(String hex) {
        // Uses the same ColorUtil-then-plain-text pipeline as the open title, so cachedTitle and
        // the view title compare equal.
        return PlainTextComponentSerializer.plainText().serialize(ColorUtil.component(hex));
    }
}
