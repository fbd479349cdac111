// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration (stubs/: only the members asLiteTeam calls, on SnakeYAML).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOG = Logger.getLogger(YamlConfiguration.class.getName());

    /** An empty file or one that cannot be read or parsed gives an empty configuration (the error is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (NoSuchFileException | FileNotFoundException ignored) {
            // a missing file is an empty configuration
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (reader) {
            StringBuilder text = new StringBuilder();
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0; ) text.append(buf, 0, n);
            config.loadFromString(text.toString());
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    private void loadFromString(String text) {
        // SafeConstructor yields plain maps, lists and scalars, so entries with Bukkit's "=="
        // class key stay sections here, where Paper rebuilds the serialized object.
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        if (data == null) return;
        if (!(data instanceof Map<?, ?> values)) throw new IllegalArgumentException("Top level is not a map");
        values.forEach((k, v) -> set(String.valueOf(k), v));
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(4096);
        options.setAllowUnicode(true);
        // Comments from the loaded file are lost, while Paper writes them back out by default.
        String dump = new Yaml(options).dump(toMap());
        return dump.equals("{}\n") ? "" : dump;
    }
}
