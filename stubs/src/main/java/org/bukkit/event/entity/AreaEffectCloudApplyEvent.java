// Stand-in for Paper's org.bukkit.event.entity.AreaEffectCloudApplyEvent (stubs/: only the members asLiteTeam and the host call).
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class AreaEffectCloudApplyEvent extends Event implements Cancellable {
    private final AreaEffectCloud cloud;
    private final List<LivingEntity> affected;
    private boolean cancelled;

    /** affected must be mutable: listeners remove the entities the cloud spares. */
    public AreaEffectCloudApplyEvent(AreaEffectCloud cloud, List<LivingEntity> affected) {
        this.cloud = cloud;
        this.affected = affected;
    }

    /** Typed Entity, not AreaEffectCloud, so that callers' `instanceof AreaEffectCloud x` compiles on Java 17. */
    public Entity getEntity() { return cloud; }
    public List<LivingEntity> getAffectedEntities() { return affected; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
