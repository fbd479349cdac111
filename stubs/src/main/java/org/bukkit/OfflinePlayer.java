// Stand-in for Paper's org.bukkit.OfflinePlayer (stubs/: only the members asLiteTeam calls).
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    /** Null for a player this server has never seen. */
    String getName();
    UUID getUniqueId();
    boolean isOnline();
}
