// Stand-in for Paper's org.bukkit.inventory.InventoryHolder (stubs/: asLiteTeam passes null as holder).
package org.bukkit.inventory;

public interface InventoryHolder {
}
