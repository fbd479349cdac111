// Stand-in for Paper's org.bukkit.event.player.PlayerQuitEvent (stubs/: only the members asLiteTeam calls).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player who) { super(who); }
}
