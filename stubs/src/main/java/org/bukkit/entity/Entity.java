// Stand-in for Paper's org.bukkit.entity.Entity (stubs/: asLiteTeam only tests entities' types).
package org.bukkit.entity;

public interface Entity {
}
