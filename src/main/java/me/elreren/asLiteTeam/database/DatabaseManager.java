/*
 * Chooses and starts the storage backend named by database.type in the plugin config, then hands
 * that started provider to the rest of the plugin. initialize must run before getProvider, which
 * throws until a provider has been assigned. close releases the provider and returns the manager
 * to that unassigned state.
 */
package me.elreren.asLiteTeam.database;

import java.util.Locale;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Veritabanı fabrikası: config.yml içindeki {@code database.type} değerine
 * göre doğru {@link DatabaseProvider} implementasyonunu oluşturur.
 *
 * <p>Desteklenen tipler: {@code yml}, {@code sqlite}, {@code mysql}.
 */
public class DatabaseManager {

    private final JavaPlugin plugin;
    /**
     * Assigned only by initialize and cleared by close; while it is null, getProvider throws.
     */
    private DatabaseProvider provider;

    public DatabaseManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Config'e göre provider oluşturur ve başlatır.
     * Bilinmeyen tipte YAML kullanılır; başlatma hatasında YAML'a düşer (fallback).
     */
    public void initialize() {
        // Lowercased with the root locale, so 'MySQL' selects the MySQL branch; a missing key
        // reads as 'yml'.
        String type = plugin.getConfig()
                .getString("database.type", "yml")
                .toLowerCase(Locale.ROOT);

        try {
            switch (type) {
                case "mysql" -> {
                    plugin.getLogger().info("[DB] Tip: MySQL");
                    provider = new MysqlProvider(plugin, plugin.getConfig());
                }
                case "sqlite" -> {
                    plugin.getLogger().info("[DB] Tip: SQLite");
                    provider = new SqliteProvider(plugin);
                }
                default -> {
                    plugin.getLogger().info("[DB] Tip: YAML");
                    provider = new YmlProvider(plugin);
                }
            }
            provider.initialize();
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE,
                    "[DB] Veritabanı başlatılamadı! Fallback: YAML", e);
            // Any exception from a provider constructor or from provider.initialize lands here,
            // and the provider is replaced by a fresh YAML one.
            provider = new YmlProvider(plugin);
            try {
                provider.initialize();
            } catch (Exception ex) {
                // If this fallback also fails, the YAML provider stays assigned, so getProvider
                // returns it rather than throwing.
                plugin.getLogger().log(Level.SEVERE, "[DB] YAML fallback da başarısız!", ex);
            }
        }
    }

    /** Aktif provider'ı döner. */
    public DatabaseProvider getProvider() {
        if (provider == null) {
            throw new IllegalStateException("DatabaseManager henüz başlatılmadı!");
        }
        return provider;
    }

    public void close() {
        if (provider != null) {
            provider.close();
            // Nulling the field makes a later getProvider throw and a second close do nothing
            // until initialize runs again.
            provider = null;
        }
    }
}
