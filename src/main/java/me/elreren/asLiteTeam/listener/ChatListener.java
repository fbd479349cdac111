/*
 * Routes chat from players in the team-creation flow and from players with team chat switched on.
 * For a player in creation, every message is cancelled and read as input. Step 0 validates the
 * text and stores it as the team name. Step 1 validates the text as a tag and hands registration
 * to a task passed to FoliaUtil.runForPlayer. Otherwise, if the sender's team has team chat on for
 * them, the message is cancelled and relayed to online members and to online spy admins outside
 * the team. Players in neither state chat unaffected.
 */
package me.elreren.asLiteTeam.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.UUID;

import me.elreren.asLiteTeam.AsLiteTeamPlugin;
import me.elreren.asLiteTeam.manager.TeamManager;
import me.elreren.asLiteTeam.model.Team;
import me.elreren.asLiteTeam.util.ColorUtil;
import me.elreren.asLiteTeam.util.FoliaUtil;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class ChatListener implements Listener {

    private final AsLiteTeamPlugin plugin;
    private final TeamManager teamManager;

    public ChatListener(AsLiteTeamPlugin plugin, TeamManager teamManager) {
        this.plugin = plugin;
        this.teamManager = teamManager;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String input = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();

        // The creation branch always ends in a return, so a player who is creating a team never
        // sends team chat.
        if (teamManager.isInCreation(uuid)) {
            event.setCancelled(true);
            int step = teamManager.getCreationStep(uuid);

            if (step == 0) {
                // Each rejection returns without changing the step, so the next message is checked
                // again as a name.
                if (!isValidName(input)) {
                    player.sendMessage(plugin.msg("creation-name-invalid"));
                    return;
                }
                if (teamManager.teamExists(input)) {
                    player.sendMessage(plugin.msg("creation-name-taken"));
                    return;
                }
                if (isBlacklisted(input, "blacklisted-names")) {
                    player.sendMessage(plugin.msg("creation-name-blacklisted"));
                    return;
                }
                // The step advances only after all three checks pass; the next message is then
                // read as the tag.
                teamManager.setPendingName(uuid, input);
                teamManager.setCreationStep(uuid, 1);
                player.sendMessage(plugin.msg("creation-tag-prompt"));

            } else if (step == 1) {
                if (!isValidTag(input)) {
                    player.sendMessage(plugin.msg("creation-tag-invalid"));
                    return;
                }
                if (isBlacklisted(input, "blacklisted-tags")) {
                    player.sendMessage(plugin.msg("creation-tag-blacklisted"));
                    return;
                }
                if (teamManager.tagExists(input)) {
                    player.sendMessage(plugin.msg("creation-tag-taken"));
                    return;
                }

                // The name is read before cancelCreation, so teamName keeps it. Cancelling here
                // also stops later messages from entering the creation flow.
                String teamName = teamManager.getPendingName(uuid);
                teamManager.cancelCreation(uuid);
                FoliaUtil.runForPlayer(plugin, player, () -> {
                    // Membership, name and tag are checked again inside the task, because other
                    // teams may have been registered since the earlier checks.
                    if (teamManager.getTeamByPlayer(uuid) != null) {
                        player.sendMessage(plugin.msg("already-in-team"));
                        return;
                    }
                    if (teamManager.teamExists(teamName)) {
                        player.sendMessage(plugin.msg("creation-name-taken"));
                        return;
                    }
                    if (teamManager.tagExists(input)) {
                        player.sendMessage(plugin.msg("creation-tag-taken"));
                        return;
                    }
                    Team newTeam = new Team(teamName, input, uuid);
                    teamManager.registerTeam(newTeam);
                    // The prefix is added by hand because the reply uses msgRaw rather than msg.
                    String prefix = plugin.translate(plugin.getMessagesConfig().getString("prefix", "&#89CFF0[asLiteTeam] "));
                    player.sendMessage(prefix + plugin.msgRaw("team-created")
                            .replace("{name}", teamName).replace("{tag}", input));
                    Bukkit.broadcast(ColorUtil.component(
                            plugin.msgRaw("team-created-broadcast")
                                    .replace("{player}", player.getName()).replace("{name}", teamName)));
                });
            }
            return;
        }

        Team team = teamManager.getTeamByPlayer(uuid);
        if (team == null) return;

        // A message that an earlier handler has already cancelled is not relayed.
        if (team.isTeamChatEnabled(uuid) && !event.isCancelled()) {
            event.setCancelled(true);

            // {message} is replaced last, so a player who types {tag} or {player} sees that text
            // unchanged.
            String format = plugin.translate(plugin.getConfig()
                    .getString("team-chat-format", "&8[&6Takım&8] &7{tag} &f{player} &7» &f{message}")
                    .replace("{tag}", team.getTag())
                    .replace("{player}", player.getName())
                    .replace("{message}", input));

            for (UUID memberUUID : team.getMembers().keySet()) {
                Player member = plugin.getServer().getPlayer(memberUUID);
                if (member != null && member.isOnline()) {
                    member.sendMessage(format);
                }
            }

            // Without a spy-chat-format entry, the spy line is a grey [SPY] and team-name prefix
            // followed by the team chat format. All four placeholders are then filled.
            String spyFormat = plugin.translate(plugin.getConfig()
                    .getString("spy-chat-format",
                            "&#AAAAAA[SPY] &#FFFFFF{team} &#AAAAAA» " +
                            plugin.getConfig()
                                    .getString("team-chat-format",
                                            "&8[&6Takım&8] &7{tag} &f{player} &7» &f{message}"))
                    .replace("{team}", team.getName())
                    .replace("{tag}", team.getTag())
                    .replace("{player}", player.getName())
                    .replace("{message}", input));

            for (UUID spyUUID : teamManager.getSpyAdmins()) {
                // Spies who belong to the team are skipped because the member loop already reached
                // them.
                if (!team.isMember(spyUUID)) {
                    Player spy = plugin.getServer().getPlayer(spyUUID);
                    if (spy != null && spy.isOnline()) {
                        spy.sendMessage(spyFormat);
                    }
                }
            }
            return;
        }

    }

    private boolean isValidName(String s) {
        // Names must be 3 to 10 ASCII letters or digits, so "ab" and "my team" fail while "Team42"
        // passes.
        return s.length() >= 3 && s.length() <= 10 && s.matches("[a-zA-Z0-9]+");
    }

    private boolean isValidTag(String s) {
        // Tags must be 1 to 5 ASCII letters or digits.
        return !s.isEmpty() && s.length() <= 5 && s.matches("[a-zA-Z0-9]+");
    }

    private boolean isBlacklisted(String input, String configKey) {
        // Whole entries are matched ignoring case, so a listed "admin" blocks "ADMIN" but not
        // "admins".
        for (String banned : plugin.getConfig().getStringList(configKey)) {
            if (banned.equalsIgnoreCase(input)) return true;
        }
        return false;
    }
}
