// Stand-in for Paper's org.bukkit.plugin.PluginManager (stubs/: only the members asLiteTeam and the host call).
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Plugins by name, and events handed to their listeners' @EventHandler methods, LOWEST first, MONITOR last. */
public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {}

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Logger logger;

    public PluginManager(Logger logger) { this.logger = logger; }

    /** The host adds each plugin it loads. */
    public synchronized void addPlugin(Plugin plugin) { plugins.put(plugin.getName().toLowerCase(), plugin); }

    /** The plugin of that name, or null when it is not loaded. */
    public synchronized Plugin getPlugin(String name) { return plugins.get(name.toLowerCase()); }

    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        List<Handler> added = new ArrayList<>();
        for (Method m : methods) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                logger.severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + m + "\" in " + listener.getClass());
                continue;
            }
            m.setAccessible(true);
            added.add(new Handler(plugin, listener, m, info));
        }
        List<Handler> all = new ArrayList<>(handlers);
        all.addAll(added);
        all.sort(Comparator.comparing(h -> h.info().priority()));
        handlers.clear();
        handlers.addAll(all);
    }

    /** The host's events; a handler's exception is logged and the next handler still runs. */
    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
