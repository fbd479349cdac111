// Stand-in for Paper's org.bukkit.entity.Player (stubs/: only the members asLiteTeam calls).
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.projectiles.ProjectileSource;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender, ProjectileSource {
    @Override
    String getName();
    @Override
    UUID getUniqueId();
    boolean isOp();
    Location getLocation();
    CompletableFuture<Boolean> teleportAsync(Location location);
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    InventoryView getOpenInventory();
    int getStatistic(Statistic statistic);
    /** The player who killed this one last, or null. */
    Player getKiller();
    EntityScheduler getScheduler();
}
