/*
 * Boots the team plugin. On enable it writes the default config, loads messages.yml, opens the
 * database, builds the managers and loads the teams. It then wires menus, listeners and both
 * command names to those shared instances and starts three repeating tasks. Each manager is
 * created once and passed by reference, so GUIs, listeners and the command all act on the same
 * team and storage state. Economy and placeholder support are hooked only when the Vault and
 * PlaceholderAPI plugins are present. On disable, teams are saved, storage is shut down and the
 * database is closed last.
 */
package me.elreren.asLiteTeam;

import java.io.File;

import me.elreren.asLiteTeam.command.TeamCommand;
import me.elreren.asLiteTeam.database.DatabaseManager;
import me.elreren.asLiteTeam.gui.TeamGUI;
import me.elreren.asLiteTeam.gui.TeamSettingsGUI;
import me.elreren.asLiteTeam.gui.TeamTpGUI;
import me.elreren.asLiteTeam.listener.BankChatListener;
import me.elreren.asLiteTeam.listener.ChatListener;
import me.elreren.asLiteTeam.listener.DeathListener;
import me.elreren.asLiteTeam.listener.FriendlyFireListener;
import me.elreren.asLiteTeam.listener.VaultListener;
import me.elreren.asLiteTeam.manager.MenuManager;
import me.elreren.asLiteTeam.manager.StorageManager;
import me.elreren.asLiteTeam.manager.TeamManager;
import me.elreren.asLiteTeam.manager.TeleportManager;
import me.elreren.asLiteTeam.placeholder.AsTeamExpansion;
import me.elreren.asLiteTeam.task.AutoSaveTask;
import me.elreren.asLiteTeam.task.GarbageCollectorTask;
import me.elreren.asLiteTeam.task.LeaderboardTask;
import me.elreren.asLiteTeam.util.ColorUtil;
import me.elreren.asLiteTeam.util.FoliaUtil;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class AsLiteTeamPlugin extends JavaPlugin {

    /**
     * Replaced by a fresh object on every loadMessages call, so a reference taken earlier through
     * getMessagesConfig goes stale after a reload.
     */
    private FileConfiguration messages;
    /**
     * Stays null unless Vault is installed and an Economy service is registered at enable time;
     * hasEconomy is just this null check.
     */
    private Economy economy;

    private DatabaseManager databaseManager;
    private TeamManager teamManager;
    private StorageManager storageManager;
    private MenuManager menuManager;
    private TeleportManager teleportManager;
    private TeamTpGUI teamTpGUI;
    private TeamSettingsGUI teamSettingsGUI;
    private VaultListener vaultListener;
    private BankChatListener bankChatListener;

    @Override
    public void onEnable() {
        // Config and messages are prepared first so that everything constructed below can read
        // them.
        saveDefaultConfig();
        loadMessages();

        databaseManager = new DatabaseManager(this);
        // The database is initialized before either manager receives it.
        databaseManager.initialize();
        teamManager = new TeamManager(this, databaseManager);
        storageManager = new StorageManager(this, databaseManager);
        // Teams are loaded after both managers hold the database and before any listener or
        // command is registered.
        teamManager.loadAll();
        menuManager = new MenuManager(this);
        teleportManager = new TeleportManager(this);

        // TeamGUI is kept only in this local and handed to VaultListener and TeamCommand;
        // reloadMessages does not refresh it.
        TeamGUI teamGUI = new TeamGUI(this, teamManager, storageManager, menuManager);
        teamTpGUI = new TeamTpGUI(this, teleportManager, menuManager);
        teamSettingsGUI = new TeamSettingsGUI(this, teamManager, menuManager);
        vaultListener = new VaultListener(this, teamManager, storageManager, teamGUI, menuManager);
        bankChatListener = new BankChatListener(this, teamManager);

        PluginManager pm = getServer().getPluginManager();
        // Registers seven listeners in one pass. The three inline ones are not kept in fields, so
        // nothing else can reach them later.
        for (Listener listener : new Listener[] {vaultListener, bankChatListener, teamTpGUI, teamSettingsGUI,
                new ChatListener(this, teamManager), new FriendlyFireListener(this, teamManager),
                new DeathListener(teamManager, teleportManager)}) {
            pm.registerEvents(listener, this);
        }

        TeamCommand command = new TeamCommand(this, teamManager, teamGUI, teamTpGUI, teleportManager, teamSettingsGUI);
        // Both command names share one executor and tab completer. Each name must be declared in
        // the plugin descriptor, because getCommand returns null otherwise.
        for (String name : new String[] {"takım", "asteam"}) {
            getCommand(name).setExecutor(command);
            getCommand(name).setTabCompleter(command);
        }

        // The economy is looked up only here, after commands are registered; if Vault is absent or
        // has no provider, economy stays null.
        if (pm.getPlugin("Vault") != null) {
            economy = getServer().getServicesManager().load(Economy.class);
        }
        if (pm.getPlugin("PlaceholderAPI") != null) {
            new AsTeamExpansion(this, teamManager).register();
        }

        // Periods are in ticks: at 20 ticks per second, 6000 means auto-save every 5 minutes and
        // 1200 means one minute for the collector and leaderboard. The leaderboard's first run
        // comes after 20 ticks.
        FoliaUtil.runTimer(this, new AutoSaveTask(teamManager), 6000L, 6000L);
        FoliaUtil.runTimer(this, new GarbageCollectorTask(teamManager), 1200L, 1200L);
        FoliaUtil.runTimer(this, new LeaderboardTask(teamManager), 20L, 1200L);
    }

    @Override
    public void onDisable() {
        // Teams are saved and storage is shut down while the database is still open; the database
        // closes last because both managers were built on it.
        teamManager.saveAll();
        storageManager.shutdown();
        databaseManager.close();
    }

    private void loadMessages() {
        File file = new File(getDataFolder(), "messages.yml");
        // The bundled messages.yml is copied only when the file is missing, so an edited copy is
        // kept.
        if (!file.exists()) saveResource("messages.yml", false);
        messages = YamlConfiguration.loadConfiguration(file);
    }

    /** /asteam reload: config, mesajlar, menüler ve menü önbellekleri. */
    public void reloadMessages() {
        // Config is re-read before messages and menus, and the three cache reloads come after the
        // menu reload.
        reloadConfig();
        loadMessages();
        menuManager.reloadAll();
        vaultListener.reloadCache();
        teamTpGUI.reloadCache();
        teamSettingsGUI.reloadCache();
    }

    /** Ön ekli, renkleri çevrilmiş mesaj. */
    public String msg(String key) {
        // A missing prefix falls back to the given default, and a missing key falls back to the
        // key itself. For example, msg("x") with no "x" entry yields the prefix followed by "x",
        // colorized.
        return translate(messages.getString("prefix", "&#89CFF0[asLiteTeam] ") + messages.getString(key, key));
    }

    /** Ön eksiz, renkleri çevrilmiş mesaj. */
    public String msgRaw(String key) {
        // Same key fallback as msg, but without the prefix.
        return translate(messages.getString(key, key));
    }

    public String translate(String text) {
        return ColorUtil.colorize(text);
    }

    public FileConfiguration getMessagesConfig() { return messages; }
    public boolean hasEconomy() { return economy != null; }
    public Economy getEconomy() { return economy; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public StorageManager getStorageManager() { return storageManager; }
    public TeleportManager getTeleportManager() { return teleportManager; }
    public VaultListener getVaultListener() { return vaultListener; }
    public BankChatListener getBankChatListener() { return bankChatListener; }
}
