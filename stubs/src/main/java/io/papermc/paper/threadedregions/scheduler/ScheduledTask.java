// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.ScheduledTask (stubs/: only the members asLiteTeam and the host call).
package io.papermc.paper.threadedregions.scheduler;

/**
 * cancel returns nothing here; Paper's returns a CancelledState.
 */
public interface ScheduledTask {
    /** Stops a task that has not run yet, or a repeating one. */
    void cancel();
}
