// Stand-in for Paper's org.bukkit.entity.LivingEntity (stubs/: asLiteTeam only tests entities' types).
package org.bukkit.entity;

public interface LivingEntity extends Entity {
}
