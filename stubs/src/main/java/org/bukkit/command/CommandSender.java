// Stand-in for Paper's org.bukkit.command.CommandSender (stubs/: only the members asLiteTeam calls).
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    String getName();
    void sendMessage(String message);
    void sendMessage(Component message);
    boolean hasPermission(String permission);
}
