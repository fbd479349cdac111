// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration (stubs/: only the members asLiteTeam and JavaPlugin call).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    /** Values looked up for paths this configuration has no value for (JavaPlugin: the jar's config.yml). */
    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    public abstract String saveToString();

    /** Writes the configuration as UTF-8, making the folders on the way. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
