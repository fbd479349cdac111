// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin (stubs/: only the members asLiteTeam and the host call).
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    /** What the server hands a plugin it loads; `commands` is filled by the server once the plugin exists. */
    public record Setup(Server server, PluginMeta meta, File dataFolder, Logger logger, Map<String, PluginCommand> commands) {}

    private static final ThreadLocal<Setup> PENDING = new ThreadLocal<>();

    private final Setup setup;
    private FileConfiguration config;

    protected JavaPlugin() {
        setup = PENDING.get();
        if (setup == null) throw new IllegalStateException("A plugin is made by the server that loads it");
    }

    /** The host calls this on the thread that then creates the plugin's main class, and clears it after. */
    public static void prepare(Setup setup) {
        if (setup == null) PENDING.remove(); else PENDING.set(setup);
    }

    public void onEnable() {}

    public void onDisable() {}

    @Override
    public String getName() { return setup.meta().getName(); }

    public PluginMeta getPluginMeta() { return setup.meta(); }
    public Server getServer() { return setup.server(); }
    public File getDataFolder() { return setup.dataFolder(); }
    public Logger getLogger() { return setup.logger(); }

    /** The command of that name from plugin.yml, or null. */
    public PluginCommand getCommand(String name) { return setup.commands().get(name.toLowerCase(java.util.Locale.ROOT)); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** config.yml of the data folder, with the jar's config.yml as defaults. */
    public void reloadConfig() {
        FileConfiguration fresh = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            fresh.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
        config = fresh;
    }

    public void saveDefaultConfig() {
        if (!new File(getDataFolder(), "config.yml").exists()) saveResource("config.yml", false);
    }

    /** Copies a resource of the plugin's jar (classpath) to the same path in the data folder. */
    public void saveResource(String path, boolean replace) {
        path = path.replace('\\', '/');
        InputStream in = getResource(path);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
        File out = new File(getDataFolder(), path);
        try (in) {
            if (out.exists() && !replace) {
                getLogger().warning("Could not save " + out.getName() + " to " + out + " because it already exists.");
                return;
            }
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().severe("Could not save " + out.getName() + " to " + out + ": " + e);
        }
    }

    /** A resource of the plugin's jar (classpath), or null. */
    public InputStream getResource(String filename) {
        // A null name ends in a NullPointerException from the class loader here, whereas Bukkit
        // rejects it first with an IllegalArgumentException.
        URL url = getClass().getClassLoader().getResource(filename);
        if (url == null) return null;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }
}
