// Stand-in for Paper's org.bukkit.projectiles.ProjectileSource (stubs/: asLiteTeam only tests its type).
package org.bukkit.projectiles;

public interface ProjectileSource {
}
