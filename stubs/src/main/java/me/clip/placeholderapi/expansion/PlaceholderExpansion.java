// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion (stubs/: only the members asLiteTeam calls).
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.entity.Player;

/** Fills %identifier_params% placeholders once registered. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }

    /** The value for the params after "identifier_", or null to leave the placeholder as it is. */
    public String onPlaceholderRequest(Player player, String params) { return null; }

    /** False when an expansion with the same identifier is already registered. */
    public boolean register() { return PlaceholderAPI.registerExpansion(this); }
}
