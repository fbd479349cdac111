// Stand-in for Paper's org.bukkit.event.Listener (stubs/: the marker asLiteTeam's listeners implement).
package org.bukkit.event;

public interface Listener {
}
