// Stand-in for Paper's org.bukkit.Server (stubs/: only the members asLiteTeam and Bukkit call).
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.util.Collection;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public interface Server {
    Player getPlayer(String name);
    Player getPlayer(UUID id);
    OfflinePlayer getOfflinePlayer(UUID id);
    Collection<? extends Player> getOnlinePlayers();
    World getWorld(String name);
    int broadcast(Component message);
    Inventory createInventory(InventoryHolder holder, int size, Component title);
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    AsyncScheduler getAsyncScheduler();
    GlobalRegionScheduler getGlobalRegionScheduler();
}
