// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler (stubs/: only the members asLiteTeam calls).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {
    /** Both counts are ticks and must be at least 1. */
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);
}
