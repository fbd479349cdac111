package me.elreren.asLiteTeam.manager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import me.elreren.asLiteTeam.AsLiteTeamPlugin;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads and caches menu YAML configurations.
 * Locale-aware: menus/Locale_<LOCALE>/ klasör yapısı.
 *
 * Çalışma mantığı:
 *   1. Aktif locale klasöründe menü dosyası yoksa,
 *      JAR'daki Locale_<AKTİF> klasöründen çıkarır (kaynak yoksa Locale_TR kopyalanır).
 *      Örn: locale=EN → menus/Locale_EN/
 *   2. Merge: default'ta olup dosyada olmayan key varsa ekler, kullanıcı değerlerine dokunmaz.
 *   3. Menü bulunamazsa TR varsayılana fallback yapar.
 *
 * locale ayarı plugin config'inden okunur (varsayılan "TR").
 *   Büyük/küçük harf fark etmez ("tr" → "TR")
 */
public class MenuManager {

    private final AsLiteTeamPlugin plugin;
    /**
     * One entry per name in MENU_FILES after every load. An entry may be an empty
     * YamlConfiguration when neither a file nor a bundled default could be found.
     */
    private final Map<String, FileConfiguration> configs = new HashMap<>();

    private static final String[] MENU_FILES = {
        "gui", "verify", "members", "rank", "storage", "teleport", "settings"
    };

    public MenuManager(AsLiteTeamPlugin plugin) {
        this.plugin = plugin;
        loadAll();
    }

    /**
     * Returns null for any name not listed in MENU_FILES.
     */
    public FileConfiguration get(String name) {
        return configs.get(name);
    }

    public void reloadAll() { loadAll(); }

    private void loadAll() {
        // Menus are cleared first, so a reload drops nothing but re-reads every file from disk.
        configs.clear();
        // Locale.ROOT keeps the upper-casing independent of the JVM default locale. Under a
        // Turkish default, "it" would otherwise become "İT" and point at a folder that does not
        // exist.
        String locale = plugin.getConfig().getString("locale", "TR").toUpperCase(Locale.ROOT);

        for (String name : MENU_FILES) {
            FileConfiguration cfg = loadMenu(name, locale);
            configs.put(name, cfg);
        }
    }

    /**
     * locale: büyük harfli locale kodu, örn. "TR"
     * Klasör: menus/Locale_<locale>/
     * Menü yüklenemezse "TR" altındaki menüye fallback yapar.
     */
    private FileConfiguration loadMenu(String name, String locale) {
        File localeDir = new File(plugin.getDataFolder(), "menus/Locale_" + locale);
        File localeFile = new File(localeDir, name + ".yml");
        String resourcePath = "menus/Locale_" + locale + "/" + name + ".yml";

        // Varsayılanı çıkar (sadece dosya yoksa)
        if (!localeFile.exists()) {
            // An existing user file is never overwritten; bundled defaults are copied only when
            // the file is absent.
            saveDefault(resourcePath, localeFile, locale, name);
        }

        // Checked again because saveDefault can leave the file missing: no bundled resource, or a
        // failed write.
        if (localeFile.exists()) {
            FileConfiguration cfg = YamlConfiguration.loadConfiguration(localeFile);
            // Runs on every load, so keys added to the bundled menu later still reach files users
            // already have.
            mergeDefaults(resourcePath, cfg, localeFile, locale, name);
            return cfg;
        }

        // Fallback: TR dilinden yükle (yanlış locale girilmişse)
        if (!locale.equals("TR")) {
            plugin.getLogger().warning("Menü bulunamadı (" + locale + "): " + name + ".yml → TR kullanılıyor.");
            // Recursion goes at most one level deep, because the "TR" call never takes this
            // branch.
            return loadMenu(name, "TR");
        }

        // TR de yoksa boş config
        plugin.getLogger().severe("Menü yüklenemedi: " + name + ".yml");
        return new YamlConfiguration();
    }

    /** Dosyayı JAR'dan çıkarmaya çalış; bulunamazsa locale'a göre TR'ye fallback */
    private void saveDefault(String resourcePath, File target, String locale, String name) {
        // When the locale has no bundled copy, the TR menu is written into the requested locale's
        // folder. For example, locale=EN yields menus/Locale_EN/gui.yml with TR content, and later
        // loads then find that file.
        InputStream in = plugin.getResource(resourcePath);
        // Aktif locale kaynağı yoksa TR'den çek
        if (in == null && !locale.equals("TR")) {
            String trPath = "menus/Locale_TR/" + name + ".yml";
            in = plugin.getResource(trPath);
            if (in != null) {
                plugin.getLogger().info("Menü kaynağı bulunamadı (" + locale + "), TR kopyalanıyor: " + name + ".yml");
            }
        }
        if (in == null) {
            plugin.getLogger().warning("Menü kaynağı yok: " + resourcePath);
            return;
        }
        try {
            target.getParentFile().mkdirs();
            // The try-with-resources closes the resource stream and the output file, even when the
            // copy fails part-way.
            try (InputStream source = in; OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[4096]; int len;
                while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Menü dosyası oluşturulamadı: " + target.getName(), e);
        }
    }

    /**
     * Default config'ta olup kayıt edilmiş dosyada olmayan key'leri ekler.
     * Mevcut değerlere asla dokunulmaz.
     */
    private void mergeDefaults(String resourcePath, FileConfiguration cfg, File file, String locale, String name) {
        String defaultPath = "menus/Locale_TR/" + name + ".yml";
        InputStream in = plugin.getResource(resourcePath);
        // Resolved the same way as saveDefault: the locale's own resource first, then TR.
        if (in == null && !locale.equals("TR")) in = plugin.getResource(defaultPath);
        if (in == null) return;

        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            FileConfiguration def = YamlConfiguration.loadConfiguration(reader);
            boolean changed = false;
            for (String key : def.getKeys(true)) {
                // Only leaf values are copied; setting a leaf creates its parent sections. A key
                // the user already has keeps its value, even when that value differs from the
                // default.
                if (!def.isConfigurationSection(key) && !cfg.contains(key)) {
                    cfg.set(key, def.get(key));
                    changed = true;
                }
            }
            // The file is written only when something was added, so an up-to-date menu is never
            // rewritten.
            if (changed) cfg.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Menü merge hatası: " + file.getName(), e);
        }
    }
}
