// Stand-in for Paper's org.bukkit.event.player.PlayerKickEvent (stubs/: only the members asLiteTeam calls).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerKickEvent extends PlayerEvent {
    public PlayerKickEvent(Player who) { super(who); }
}
