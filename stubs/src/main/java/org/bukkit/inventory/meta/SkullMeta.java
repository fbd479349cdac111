// Stand-in for Paper's org.bukkit.inventory.meta.SkullMeta (stubs/: only the members asLiteTeam calls).
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    boolean setOwningPlayer(OfflinePlayer owner);
}
