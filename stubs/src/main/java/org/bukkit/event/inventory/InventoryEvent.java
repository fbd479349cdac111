// Stand-in for Paper's org.bukkit.event.inventory.InventoryEvent (stubs/: the base of the inventory events asLiteTeam hears).
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    private final InventoryView view;

    protected InventoryEvent(InventoryView view) { this.view = view; }

    public final InventoryView getView() { return view; }

    /** The top inventory of the view. */
    public final Inventory getInventory() { return view.getTopInventory(); }
}
