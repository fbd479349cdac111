// Stand-in for Paper's org.bukkit.inventory.ItemFlag (stubs/: only the constants asLiteTeam sets).
package org.bukkit.inventory;

public enum ItemFlag { HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_UNBREAKABLE, HIDE_ADDITIONAL_TOOLTIP }
