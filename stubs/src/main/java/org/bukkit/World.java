// Stand-in for Paper's org.bukkit.World (stubs/: only the members asLiteTeam calls).
package org.bukkit;

public interface World {
    String getName();
}
