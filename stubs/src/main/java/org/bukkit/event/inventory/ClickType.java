// Stand-in for Paper's org.bukkit.event.inventory.ClickType (stubs/: the clicks asLiteTeam reads and the host makes).
package org.bukkit.event.inventory;

public enum ClickType { LEFT, RIGHT, SHIFT_LEFT }
