// Stand-in for Paper's org.bukkit.Bukkit (stubs/: only the members asLiteTeam and the stand-in server call).
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.util.Collection;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class Bukkit {
    /**
     * Paper sets its server once and throws on a second setServer; here it can be replaced or set
     * to null.
     */
    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** The host sets its server on start and null on stop, so a fresh server can follow. */
    public static void setServer(Server s) { server = s; }

    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static int broadcast(Component message) { return server.broadcast(message); }
    public static AsyncScheduler getAsyncScheduler() { return server.getAsyncScheduler(); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getGlobalRegionScheduler(); }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return server.createInventory(holder, size, title);
    }
}
