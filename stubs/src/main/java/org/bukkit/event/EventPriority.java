// Stand-in for Paper's org.bukkit.event.EventPriority (stubs/: handlers run in this order, MONITOR last).
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
