// Stand-in for Paper's org.bukkit.entity.AreaEffectCloud (stubs/: only the members asLiteTeam calls).
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface AreaEffectCloud extends Entity {
    ProjectileSource getSource();
}
