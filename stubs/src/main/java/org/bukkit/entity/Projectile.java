// Stand-in for Paper's org.bukkit.entity.Projectile (stubs/: only the members asLiteTeam calls).
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
