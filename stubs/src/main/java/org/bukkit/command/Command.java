// Stand-in for Paper's org.bukkit.command.Command (stubs/: only the members asLiteTeam calls).
package org.bukkit.command;

public class Command {
    private final String name;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
}
