// Stand-in for Paper's org.bukkit.event.entity.PotionSplashEvent (stubs/: only the members asLiteTeam and the host call).
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class PotionSplashEvent extends Event implements Cancellable {
    private final Projectile potion;
    private final Map<LivingEntity, Double> intensities;
    private boolean cancelled;

    /** intensities must be mutable: setIntensity changes it, and an entity no longer in it is spared. */
    public PotionSplashEvent(Projectile potion, Map<LivingEntity, Double> intensities) {
        this.potion = potion;
        this.intensities = intensities;
    }

    public Projectile getPotion() { return potion; }
    /** A copy, as in Paper: removing from it spares nobody. */
    public Collection<LivingEntity> getAffectedEntities() { return new ArrayList<>(intensities.keySet()); }
    /** An intensity of 0 or less spares the entity. */
    public void setIntensity(LivingEntity entity, double intensity) {
        if (intensity <= 0) intensities.remove(entity);
        else intensities.put(entity, intensity);
    }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
