// Stand-in for Paper's org.bukkit.plugin.Plugin (stubs/: only the members asLiteTeam and the host call).
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
