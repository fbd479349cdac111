// Stand-in for Paper's org.bukkit.event.Event (stubs/: the base type the stand-in PluginManager hands out).
package org.bukkit.event;

public abstract class Event {
}
