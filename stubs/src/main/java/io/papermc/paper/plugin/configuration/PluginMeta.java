// Stand-in for Paper's io.papermc.paper.plugin.configuration.PluginMeta (stubs/: only the members asLiteTeam and JavaPlugin call).
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
}
