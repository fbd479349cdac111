// Stand-in for Paper's org.bukkit.Statistic (stubs/: only the constants asLiteTeam reads).
package org.bukkit;

public enum Statistic { PLAYER_KILLS, DEATHS }
