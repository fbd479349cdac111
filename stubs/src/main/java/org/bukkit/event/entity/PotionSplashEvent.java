// Stand-in for Paper's org.bukkit.event.entity.PotionSplashEvent (stubs/: only the members asLiteTeam and the host call).
package org.bukkit.event.entity;

import java.util.Collection;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class PotionSplashEvent extends Event implements Cancellable {
    private final Projectile potion;
    private final Collection<LivingEntity> affected;
    private boolean cancelled;

    /** affected must be mutable: listeners remove the entities the potion spares. */
    public PotionSplashEvent(Projectile potion, Collection<LivingEntity> affected) {
        this.potion = potion;
        this.affected = affected;
    }

    public Projectile getPotion() { return potion; }
    public Collection<LivingEntity> getAffectedEntities() { return affected; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
