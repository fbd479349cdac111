package me.elreren.asLiteTeam.util;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Paper ve Folia'da aynı çalışan zamanlayıcılar: oyuncu işleri oyuncunun (entity) zamanlayıcısında,
 * arka plan işleri async zamanlayıcıda, tekrarlayan görevler global bölge zamanlayıcısında.
 */
public final class FoliaUtil {

    private FoliaUtil() {}

    public static void runForPlayer(Plugin plugin, Player player, Runnable task) {
        player.getScheduler().run(plugin, t -> task.run(), null);
    }

    /** Gecikme tick cinsindendir; 1 tick'ten kısa gecikme 1 tick sonra çalışır. */
    public static void runLaterForPlayer(Plugin plugin, Player player, Runnable task, long delayTicks) {
        player.getScheduler().runDelayed(plugin, t -> task.run(), null, Math.max(1L, delayTicks));
    }

    public static void runAsync(Plugin plugin, Runnable task) {
        Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
    }

    public static void runTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(), Math.max(1L, delayTicks), periodTicks);
    }
}
