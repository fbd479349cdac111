// Stand-in for Paper's io.papermc.paper.event.player.AsyncChatEvent (stubs/: only the members asLiteTeam calls).
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private final Component message;
    private boolean cancelled;

    /**
     * Paper's AsyncChatEvent lets listeners replace the message through message(Component), and
     * its constructor also takes an async flag, viewers, a renderer, the original message and a
     * signed message. This stub keeps only a final message and has no setter.
     */
    public AsyncChatEvent(Player player, Component message) {
        super(player);
        this.message = message;
    }

    public Component message() { return message; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
