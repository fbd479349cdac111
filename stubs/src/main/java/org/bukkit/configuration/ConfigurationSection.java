// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection (stubs/: only the members asLiteTeam calls, on nested maps).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values under dotted paths ("a.b.c"); a nested map is a section. A class here: callers only use it as a type. */
public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    /** Set on the root only: looked up when a path has no value. */
    protected ConfigurationSection defaults;

    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection parent, String key) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) s.getKeys(true).forEach(c -> keys.add(k + "." + c));
        });
        return keys;
    }

    public Object get(String path) { return get(path, getDefault(path)); }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        String[] keys = path.split("\\.");
        ConfigurationSection s = this;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(s.map.get(keys[i]) instanceof ConfigurationSection next)) return def;
            s = next;
        }
        Object value = s.map.get(keys[keys.length - 1]);
        return value == null ? def : value;
    }

    public boolean contains(String path) { return get(path) != null; }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        // A section found only in the defaults is returned as that defaults object, so changes
        // made through it go to the defaults; Bukkit instead creates an empty section at this path
        // in this configuration.
        if (value == null) value = getDefault(path);
        return value instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    public int getInt(String path) { return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0); }

    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }

    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }

    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }

    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    /** Never null: strings, numbers and booleans of the list as text. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    result.add(o.toString());
                }
            }
        }
        return result;
    }

    /** Null removes the value; missing sections on the way are made; a map becomes a section. */
    public void set(String path, Object value) {
        // An empty path is stored here under the key "", while Bukkit throws an
        // IllegalArgumentException for it.
        String[] keys = path.split("\\.");
        ConfigurationSection s = this;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = s.map.get(keys[i]);
            if (!(next instanceof ConfigurationSection)) {
                if (value == null) return;
                next = new ConfigurationSection(s, keys[i]);
                s.map.put(keys[i], next);
            }
            s = (ConfigurationSection) next;
        }
        String key = keys[keys.length - 1];
        if (value == null) {
            s.map.remove(key);
        } else if (value instanceof ConfigurationSection section) {
            s.set(key, section.toMap());
        } else if (value instanceof Map<?, ?> values) {
            ConfigurationSection child = new ConfigurationSection(s, key);
            values.forEach((k, v) -> child.set(String.valueOf(k), v));
            s.map.put(key, child);
        } else {
            s.map.put(key, value);
        }
    }

    /** The values as nested maps, sections included. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }

    private Object getDefault(String relative) {
        ConfigurationSection d = root.defaults;
        return d == null ? null : d.get(path.isEmpty() ? relative : path + "." + relative);
    }
}
