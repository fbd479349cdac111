// Stand-in for Paper's org.bukkit.entity.HumanEntity (stubs/: asLiteTeam only tests its type).
package org.bukkit.entity;

public interface HumanEntity extends LivingEntity {
}
