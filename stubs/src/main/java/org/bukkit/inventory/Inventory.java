// Stand-in for Paper's org.bukkit.inventory.Inventory (stubs/: only the members asLiteTeam and the host call).
package org.bukkit.inventory;

public interface Inventory {
    int getSize();
    /** The stack in the slot (changes to it show in the inventory), or null when empty. */
    ItemStack getItem(int index);
    /** Puts a copy of the stack in the slot; null or air empties it. */
    void setItem(int index, ItemStack item);
    /** The slots in order, null for empty ones. */
    ItemStack[] getContents();
}
