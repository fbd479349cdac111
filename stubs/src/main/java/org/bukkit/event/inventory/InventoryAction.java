// Stand-in for Paper's org.bukkit.event.inventory.InventoryAction (stubs/: the actions asLiteTeam reads and the host makes).
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, PLACE_SOME, PLACE_ONE, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY,
    COLLECT_TO_CURSOR, DROP_ONE_SLOT, DROP_ALL_SLOT, HOTBAR_SWAP, CLONE_STACK
}
