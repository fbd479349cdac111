// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.EntityScheduler (stubs/: only the members asLiteTeam calls).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/** Tasks that follow one entity; `retired` (may be null) runs instead when the entity is gone first. */
public interface EntityScheduler {
    /** Runs on the next tick; null when the entity is already gone. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
    /** delayTicks must be at least 1; null when the entity is already gone. */
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);
}
