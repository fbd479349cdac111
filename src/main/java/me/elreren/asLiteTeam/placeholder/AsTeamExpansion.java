/*
 * Resolves PlaceholderAPI placeholders under the "asteam" identifier, such as %asteam_teamname%.
 * Per-player keys look up the requesting player's team through the team manager and return its
 * name, tag, kills or deaths, with fallbacks when there is no player or no team. The kill_top_ and
 * name_top_ keys take a numeric rank suffix and read the team at that rank from the manager's
 * leaderboard. Fallback text for a missing team or tag comes from the plugin's message lookup.
 */
package me.elreren.asLiteTeam.placeholder;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.elreren.asLiteTeam.AsLiteTeamPlugin;
import me.elreren.asLiteTeam.manager.TeamManager;
import me.elreren.asLiteTeam.model.Team;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AsTeamExpansion extends PlaceholderExpansion {

    private final AsLiteTeamPlugin plugin;
    private final TeamManager teamManager;

    public AsTeamExpansion(AsLiteTeamPlugin plugin, TeamManager teamManager) {
        this.plugin = plugin;
        this.teamManager = teamManager;
    }

    @Override public @NotNull String getIdentifier() { return "asteam"; }
    @Override public @NotNull String getAuthor()     { return "teamdev"; }
    @Override public @NotNull String getVersion()    { return plugin.getPluginMeta().getVersion(); }
    /**
     * Returning true keeps this expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override public boolean persist()               { return true; }

    @Override
    public @Nullable String onPlaceholderRequest(Player player, @NotNull String params) {
        if (params.equals("teamname")) {
            // Without a player, teamname still shows the configured no-team message, whereas
            // teamtag returns an empty string and kill and death return zero.
            if (player == null) return plugin.msgRaw("placeholder-no-team");
            Team t = teamManager.getTeamByPlayer(player.getUniqueId());
            return t != null ? t.getName() : plugin.msgRaw("placeholder-no-team");
        }
        if (params.equals("teamtag")) {
            if (player == null) return "";
            Team t = teamManager.getTeamByPlayer(player.getUniqueId());
            return t != null ? t.getTag() : plugin.msgRaw("placeholder-no-tag");
        }
        if (params.equals("kill")) {
            if (player == null) return "0";
            Team t = teamManager.getTeamByPlayer(player.getUniqueId());
            return t != null ? String.valueOf(t.getKills()) : "0";
        }
        if (params.equals("death")) {
            if (player == null) return "0";
            Team t = teamManager.getTeamByPlayer(player.getUniqueId());
            return t != null ? String.valueOf(t.getDeaths()) : "0";
        }
        if (params.startsWith("kill_top_")) {
            try {
                // The text after the prefix is parsed as the rank, so kill_top_3 asks the
                // leaderboard for rank 3, while a non-numeric suffix such as kill_top_x throws and
                // yields "0".
                int rank = Integer.parseInt(params.substring("kill_top_".length()));
                Team t = teamManager.getLeaderboardTeam(rank);
                return t != null ? String.valueOf(t.getKills()) : "0";
            } catch (NumberFormatException e) { return "0"; }
        }
        if (params.startsWith("name_top_")) {
            try {
                int rank = Integer.parseInt(params.substring("name_top_".length()));
                Team t = teamManager.getLeaderboardTeam(rank);
                return t != null ? t.getName() : "-";
            } catch (NumberFormatException e) { return "-"; }
        }
        // Null tells PlaceholderAPI the key is unknown, so the placeholder text is left
        // unreplaced.
        return null;
    }
}
