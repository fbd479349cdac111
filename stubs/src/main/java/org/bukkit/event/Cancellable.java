// Stand-in for Paper's org.bukkit.event.Cancellable (stubs/: only the members asLiteTeam and the host call).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
