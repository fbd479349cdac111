// Stand-in for Paper's org.bukkit.inventory.InventoryView (stubs/: only the members asLiteTeam and the host call).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Component title();
    /** Raw slots 0..size-1 of the view; the viewer's own inventory follows. */
    Inventory getTopInventory();
    HumanEntity getPlayer();
}
