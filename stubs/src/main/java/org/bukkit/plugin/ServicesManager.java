// Stand-in for Paper's org.bukkit.plugin.ServicesManager (stubs/: only the members asLiteTeam and the host call).
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServicesManager {
    private final Map<Class<?>, Object> providers = new ConcurrentHashMap<>();

    /** The host registers a plugin's provider of a service (the stand-in Vault's Economy). */
    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        providers.put(service, provider);
    }

    /** The provider of the service, or null when no plugin provides it. */
    public <T> T load(Class<T> service) {
        return service.cast(providers.get(service));
    }
}
