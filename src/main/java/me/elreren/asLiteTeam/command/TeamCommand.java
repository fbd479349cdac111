/*
 * Routes two commands to private handlers: the admin command asteam, and the player team command
 * used for everything else. Each handler checks team, invite and cooldown state held in
 * TeamManager and TeleportManager, replies with configured messages, and then changes that state
 * or opens a GUI. Invites and team creation are timed: each stores a deadline and schedules a
 * delayed task that clears the entry only if it is still the same pending one. The admin delete
 * and openvault paths release the team's vault lock before disbanding the team or opening its
 * vault. Tab completion follows the same split by command name.
 */
package me.elreren.asLiteTeam.command;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import me.elreren.asLiteTeam.AsLiteTeamPlugin;
import me.elreren.asLiteTeam.gui.ConfirmContext;
import me.elreren.asLiteTeam.gui.TeamGUI;
import me.elreren.asLiteTeam.gui.TeamSettingsGUI;
import me.elreren.asLiteTeam.gui.TeamTpGUI;
import me.elreren.asLiteTeam.manager.TeamManager;
import me.elreren.asLiteTeam.manager.TeleportManager;
import me.elreren.asLiteTeam.model.Team;
import me.elreren.asLiteTeam.util.ColorUtil;
import me.elreren.asLiteTeam.util.FoliaUtil;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles the player team command and /asteam.
 *
 * Player commands:
 *   /takım                       - Open team GUI
 *   /takım create                - Start team creation (configurable timeout)
 *   /takım invite <player>       - Invite player to your team
 *   /takım accept [team]         - Accept a pending invite
 *   /takım deny                  - Decline a pending invite
 *   /takım delete                - Disband your team (leader only)
 *   /takım tp                    - Open team teleport GUI
 *   /takım settings              - Open team settings GUI
 *
 * Admin commands:
 *   /asteam reload                  - Reload messages
 *   /asteam delete <team>           - Force-disband a team
 *   /asteam spy                     - Toggle admin team-chat spy mode
 *   /asteam openvault <team>        - Force-open another team's vault
 */
public class TeamCommand implements CommandExecutor, TabCompleter {

    /**
     * Source of msg/msgRaw text, config values, the vault listener and the storage manager.
     */
    private final AsLiteTeamPlugin plugin;
    private final TeamManager teamManager;
    private final TeamGUI teamGUI;
    private final TeamTpGUI teamTpGUI;
    private final TeleportManager teleportManager;
    private final TeamSettingsGUI teamSettingsGUI;

    /**
     * Invite lifetime of 60 seconds; the expiry task below uses a matching 1200 ticks, since a
     * server tick is 50 ms.
     */
    private static final long INVITE_EXPIRE_MS = 60_000L;

    /**
     * All collaborators are injected once into final fields, and this class keeps no mutable state
     * of its own; invite, creation, cooldown and lock state all live in the managers.
     */
    public TeamCommand(AsLiteTeamPlugin plugin, TeamManager teamManager,
                       TeamGUI teamGUI, TeamTpGUI teamTpGUI, TeleportManager teleportManager,
                       TeamSettingsGUI teamSettingsGUI) {
        this.plugin = plugin;
        this.teamManager = teamManager;
        this.teamGUI = teamGUI;
        this.teamTpGUI = teamTpGUI;
        this.teleportManager = teleportManager;
        this.teamSettingsGUI = teamSettingsGUI;
    }

    // ------------------------------------------------------------------ //
    //  Main dispatch
    // ------------------------------------------------------------------ //

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // One executor serves both commands, so the registered command name, not the typed alias,
        // picks the branch; lower-casing makes the comparison case-independent.
        String cmd = command.getName().toLowerCase();

        // ---- Admin command ----
        if (cmd.equals("asteam")) {
            // The permission check runs before any argument is read, so an unprivileged sender
            // gets only no-permission, even for the help list.
            if (!sender.hasPermission("asteam.admin")) {
                sender.sendMessage(plugin.msg("no-permission"));
                return true;
            }
            // A bare asteam prints the help list, and so does any unknown subcommand through the
            // default branch.
            if (args.length == 0) { sendAdminHelp(sender); return true; }

            switch (args[0].toLowerCase()) {
                case "reload" -> {
                    plugin.reloadMessages();
                    sender.sendMessage(plugin.msg("reload-success"));
                }
                case "delete" -> {
                    if (args.length < 2) {
                        sender.sendMessage(ColorUtil.colorize("&7Kullanım: /asteam delete <takım>"));
                        return true;
                    }
                    handleAdminDelete(sender, args[1]);
                }
                case "spy" -> handleAdminSpy(sender);
                case "openvault" -> {
                    if (args.length < 2) {
                        sender.sendMessage(ColorUtil.colorize("&7Kullanım: /asteam openvault <takım>"));
                        return true;
                    }
                    // reload and delete work from console, but openvault opens an inventory for
                    // the sender, so it needs a Player.
                    if (!(sender instanceof Player)) {
                        sender.sendMessage(plugin.msg("console-cannot-use"));
                        return true;
                    }
                    handleAdminOpenVault((Player) sender, args[1]);
                }
                default -> sendAdminHelp(sender);
            }
            // Every path returns true, so Bukkit never falls back to printing the command's usage
            // text.
            return true;
        }

        // ---- Player commands ----
        if (!requirePlayer(sender)) return true;
        // requirePlayer has already sent the console message and returned false for non-players,
        // so this cast only runs for players.
        Player player = (Player) sender;

        // A bare command and any unknown subcommand both open the main menu instead of showing an
        // error.
        if (args.length == 0) {
            teamGUI.openMainMenu(player);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "create"   -> handleKur(player);
            case "delete"   -> handleSil(player);
            case "invite"   -> {
                if (args.length < 2) {
                    player.sendMessage(ColorUtil.colorize("&7Usage: /takım invite <player>"));
                } else {
                    handleDavet(player, args[1]);
                }
            }
            // The team argument is optional; null accepts whatever invite is stored, while the
            // clickable accept button always passes the team name.
            case "accept"   -> handleKabul(player, args.length >= 2 ? args[1] : null);
            case "deny"     -> handleReddet(player);
            case "tp"       -> handleTp(player);
            case "settings" -> handleSettings(player);
            default         -> teamGUI.openMainMenu(player);
        }

        return true;
    }

    // ------------------------------------------------------------------ //
    //  Player subcommands
    // ------------------------------------------------------------------ //

    private void handleKur(Player player) {
        // Requires that the player has no team and no creation already running. This method only
        // records a creation deadline and schedules its timeout; nothing here names or builds a
        // team.
        if (teamManager.getTeamByPlayer(player.getUniqueId()) != null) {
            player.sendMessage(plugin.msg("already-in-team"));
            return;
        }
        if (teamManager.isInCreation(player.getUniqueId())) {
            player.sendMessage(plugin.msg("creation-already-in-progress"));
            return;
        }

        // Config value in seconds, default 15. For example, 15 gives 15000 ms, stored as an
        // absolute deadline and passed to the task as 15000 / 50 = 300 ticks.
        long timeout = plugin.getConfig().getInt("creation-timeout", 15) * 1000L;
        teamManager.startCreation(player.getUniqueId(), System.currentTimeMillis() + timeout);
        player.sendMessage(plugin.msg("creation-start"));

        FoliaUtil.runLaterForPlayer(plugin, player, () -> {
            // Re-checks isInCreation because the creation may have ended before the delay ran out;
            // only a creation that is still pending is cancelled and reported.
            if (teamManager.isInCreation(player.getUniqueId())) {
                teamManager.cancelCreation(player.getUniqueId());
                // The player may have logged off during the delay; the creation state is still
                // cleared, but no message is sent.
                if (player.isOnline()) {
                    player.sendMessage(plugin.msg("creation-timeout"));
                }
            }
        }, timeout / 50L);
    }

    /**
     * Only the leader passes. Nothing is removed here: a DISBAND_TEAM confirm context is
     * registered with the vault listener under the player's UUID, and then the confirm menu opens;
     * the disband itself is left to whatever handles that confirmation.
     */
    private void handleSil(Player player) {
        Team team = teamManager.getTeamByPlayer(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.msg("no-team-message"));
            return;
        }
        if (!team.isLeader(player.getUniqueId())) {
            player.sendMessage(plugin.msg("not-leader"));
            return;
        }

        ConfirmContext ctx = new ConfirmContext(ConfirmContext.Action.DISBAND_TEAM);
        plugin.getVaultListener().registerConfirm(player.getUniqueId(), ctx);
        teamGUI.openConfirmMenu(player, ConfirmContext.Action.DISBAND_TEAM, team.getName());
    }

    /**
     * Checks run in a fixed order, each with its own message: the inviter has a team, the target
     * is online, the target has no team, the target is not on decline cooldown, the target has no
     * pending invite, and the team is below max size. This method never adds a second invite for a
     * target who already has one.
     */
    private void handleDavet(Player player, String targetName) {
        Team team = teamManager.getTeamByPlayer(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.msg("no-team-message"));
            return;
        }

        // getPlayer returns null when no online player matches; the isOnline test guards a handle
        // for a player who has left.
        Player target = Bukkit.getPlayer(targetName);
        if (target == null || !target.isOnline()) {
            player.sendMessage(plugin.msg("player-not-found"));
            return;
        }

        if (teamManager.getTeamByPlayer(target.getUniqueId()) != null) {
            player.sendMessage(plugin.msg("target-already-in-team").replace("{player}", target.getName()));
            return;
        }

        // This is the cooldown placed on the target when they last used deny; the remaining
        // seconds come from TeamManager.
        if (teamManager.isInviteCooldown(target.getUniqueId())) {
            player.sendMessage(plugin.msg("invite-cooldown")
                    .replace("{player}", target.getName())
                    .replace("{seconds}", String.valueOf(teamManager.getInviteCooldownRemaining(target.getUniqueId()))));
            return;
        }

        if (teamManager.hasInvite(target.getUniqueId())) {
            player.sendMessage(plugin.msg("already-invited").replace("{player}", target.getName()));
            return;
        }

        // Default 21. A team at exactly the maximum counts as full: 20 members can still invite,
        // 21 cannot. The same check repeats on accept because the team may fill while the invite
        // waits.
        int maxSize = plugin.getConfig().getInt("max-team-size", 21);
        if (team.getMembers().size() >= maxSize) {
            player.sendMessage(plugin.msg("team-full").replace("{max}", String.valueOf(maxSize)));
            return;
        }

        // Store invite with inviter, team name and expiry timestamp
        long expireAt = System.currentTimeMillis() + INVITE_EXPIRE_MS;
        // The invite is keyed by the target's UUID. expireAt also serves as this invite's identity
        // for the expiry task below.
        teamManager.addInvite(target.getUniqueId(), player.getUniqueId(), team.getName(), expireAt);

        player.sendMessage(plugin.msg("invite-sent").replace("{player}", target.getName()));

        // Build the invite message as text line + clickable buttons line separately
        String inviteRaw = plugin.msgRaw("invite-received")
                .replace("{player}", player.getName())
                .replace("{team}", team.getName());
        // Cut the text off at the [ONAYLA] marker to get clean invite text
        int btnIdx = inviteRaw.indexOf("[ONAYLA]");
        // The template may carry the marker followed by its own button text; everything from the
        // marker on is dropped and replaced by real clickable components. When the marker is
        // missing (-1) or sits at index 0, the text is kept whole. Example: "A invited you to B
        // [ONAYLA]..." becomes "A invited you to B".
        if (btnIdx > 0) {
            inviteRaw = inviteRaw.substring(0, btnIdx).stripTrailing();
        }
        // The legacy section serializer parses § colour codes in the substituted text into a
        // Component.
        Component inviteLine = LegacyComponentSerializer.legacySection().deserialize(inviteRaw);

        // Build accept / decline buttons directly
        Component acceptBtn = Component.text("[ONAYLA]", NamedTextColor.GREEN, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/takım accept " + team.getName()));
        // Accept runs the accept subcommand with this team's name, so handleKabul checks the
        // stored invite against it; decline runs deny with no argument.
        Component declineBtn = Component.text("[REDDET]", NamedTextColor.RED, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/takım deny"));
        Component btnLine = acceptBtn.append(Component.text(" ")).append(declineBtn);

        // The invite text and the buttons arrive as two separate chat lines.
        target.sendMessage(inviteLine);
        target.sendMessage(btnLine);

        // Expire invite after 60s (1200 ticks)
        FoliaUtil.runLaterForPlayer(plugin, target, () -> {
            // Both the expiry stamp and the team name must still match. If the invite was
            // accepted, declined or replaced by a newer one with a different expireAt, the current
            // state is left alone.
            if (teamManager.hasInvite(target.getUniqueId()) && teamManager.getInviteExpiry(target.getUniqueId()) == expireAt &&
                    team.getName().equals(teamManager.getInviteTeam(target.getUniqueId()))) {
                teamManager.removeInvite(target.getUniqueId());
                if (target.isOnline()) {
                    target.sendMessage(plugin.msg("invite-expired"));
                }
            }
        }, 1200L);
    }

    /**
     * The order matters: a pending invite must exist; an invite held by a player who is already in
     * a team is discarded; the filter must match. The invite is then removed before the team
     * lookup and size check, so a vanished or full team still uses it up.
     */
    private void handleKabul(Player player, String teamNameFilter) {
        if (!teamManager.hasInvite(player.getUniqueId())) {
            player.sendMessage(plugin.msg("no-pending-invite"));
            return;
        }
        if (teamManager.getTeamByPlayer(player.getUniqueId()) != null) {
            player.sendMessage(plugin.msg("already-in-team"));
            teamManager.removeInvite(player.getUniqueId());
            return;
        }

        // If a team name filter was provided, verify it matches the stored invite (case-insensitive)
        String inviteTeam = teamManager.getInviteTeam(player.getUniqueId());
        // The comparison ignores case, so "/takım accept red" accepts an invite stored for "Red".
        // A mismatch answers no-pending-invite and keeps the invite.
        if (teamNameFilter != null && !inviteTeam.equalsIgnoreCase(teamNameFilter)) {
            player.sendMessage(plugin.msg("no-pending-invite"));
            return;
        }

        teamManager.removeInvite(player.getUniqueId());
        // Looks up the team by its stored name; null means the team no longer exists under that
        // name.
        Team team = teamManager.getTeam(inviteTeam);
        if (team == null) {
            player.sendMessage(plugin.msg("no-team-message"));
            return;
        }

        int maxSize = plugin.getConfig().getInt("max-team-size", 21);
        if (team.getMembers().size() >= maxSize) {
            player.sendMessage(plugin.msg("team-full").replace("{max}", String.valueOf(maxSize)));
            return;
        }

        // The notify loop skips the joiner's own UUID, so the joiner receives only the self
        // message.
        teamManager.addMember(team, player.getUniqueId());
        player.sendMessage(plugin.msg("invite-accepted-self").replace("{team}", team.getName()));

        // Notify all other online team members (including leader)
        for (UUID memberUUID : team.getMembers().keySet()) {
            Player m = Bukkit.getPlayer(memberUUID);
            if (m != null && m.isOnline() && !m.getUniqueId().equals(player.getUniqueId())) {
                m.sendMessage(plugin.msg("invite-accepted")
                        .replace("{player}", player.getName()));
            }
        }
    }

    /**
     * The inviter is read first, while the invite entry still exists, so the inviter can be told
     * after removeInvite.
     */
    private void handleReddet(Player player) {
        if (!teamManager.hasInvite(player.getUniqueId())) {
            player.sendMessage(plugin.msg("no-pending-invite"));
            return;
        }
        UUID inviterUUID = teamManager.getInviter(player.getUniqueId());
        teamManager.removeInvite(player.getUniqueId());

        // Set cooldown so the same player can't be re-invited immediately
        long cooldownMs = plugin.getConfig().getLong("invite-cooldown-seconds", 30L) * 1000L;
        // Config value in seconds, default 30; for example, 30 becomes 30000 ms. The cooldown is
        // keyed on the decliner, and handleDavet checks it for every inviting team.
        teamManager.setInviteCooldown(player.getUniqueId(), cooldownMs);

        player.sendMessage(plugin.msg("invite-declined-self"));

        // A missing or offline inviter means only the decliner gets a message.
        if (inviterUUID != null) {
            Player inviter = Bukkit.getPlayer(inviterUUID);
            if (inviter != null && inviter.isOnline()) {
                inviter.sendMessage(plugin.msg("invite-declined")
                        .replace("{player}", player.getName()));
            }
        }
    }

    /**
     * The feature toggle is checked before membership, so a disabled feature answers
     * settings-disabled even to a player without a team.
     */
    private void handleSettings(Player player) {
        if (!teamSettingsGUI.isEnabled()) {
            player.sendMessage(plugin.msg("settings-disabled"));
            return;
        }
        Team team = teamManager.getTeamByPlayer(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.msg("no-team-message"));
            return;
        }
        FoliaUtil.runForPlayer(plugin, player, () -> teamSettingsGUI.open(player, team));
    }

    /**
     * Checks run in this order: teleport feature enabled, team membership, then the death
     * cooldown. Holders of asteam.tp.bypass skip only the cooldown check.
     */
    private void handleTp(Player player) {
        if (!teleportManager.isEnabled()) {
            player.sendMessage(plugin.msg("tp-disabled"));
            return;
        }
        Team team = teamManager.getTeamByPlayer(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.msg("no-team-message"));
            return;
        }
        // Death cooldown check (bypassed by asteam.tp.bypass)
        if (!player.hasPermission("asteam.tp.bypass")) {
            if (teleportManager.hasDeathCooldown(player.getUniqueId())) {
                player.sendMessage(plugin.msg("tp-death-cooldown")
                        .replace("{seconds}",
                                String.valueOf(teleportManager.getDeathCooldownRemaining(player.getUniqueId()))));
                return;
            }
        }
        FoliaUtil.runForPlayer(plugin, player, () -> teamTpGUI.open(player, team));
    }

    // ------------------------------------------------------------------ //
    //  Admin subcommands
    // ------------------------------------------------------------------ //

    private void handleAdminDelete(CommandSender sender, String teamName) {
        // Looks up the team by the name as typed; later calls use team.getName().
        Team team = teamManager.getTeam(teamName);
        if (team == null) {
            sender.sendMessage(plugin.msg("team-not-found"));
            return;
        }

        // Force-unlock the team's vault if locked, saving and closing it for the current user
        if (teamManager.isVaultLocked(team.getName())) {
            // If the locking player is online, the contents of their open top inventory are saved
            // synchronously before the inventory is closed, so the stored vault matches what they
            // had in it. An offline locker only has the lock released.
            UUID lockerUUID = teamManager.getVaultUser(team.getName());
            Player locker = Bukkit.getPlayer(lockerUUID);
            if (locker != null && locker.isOnline()) {
                plugin.getStorageManager().saveVaultSync(
                        team.getName(), locker.getOpenInventory().getTopInventory().getContents());
                locker.closeInventory();
            }
            teamManager.unlockVault(team.getName());
        }

        // Notify online members of the disband
        for (UUID m : team.getMembers().keySet()) {
            // Members are told before disbandTeam runs, while the membership map can still be
            // read; getPlayer returns null for offline members, so they are skipped.
            Player mp = Bukkit.getPlayer(m);
            if (mp != null) mp.sendMessage(plugin.msg("team-deleted"));
        }

        teamManager.disbandTeam(team);
        sender.sendMessage(plugin.msg("admin-team-deleted").replace("{name}", team.getName()));
        // Broadcast to the whole server, with the admin's name as {player}.
        Bukkit.broadcast(ColorUtil.component(
                plugin.msgRaw("team-deleted-broadcast")
                        .replace("{player}", sender.getName())
                        .replace("{name}", team.getName())));
    }

    private void handleAdminSpy(CommandSender sender) {
        // toggleSpy returns the new state, where true means spy mode is now on; console senders
        // are refused.
        if (sender instanceof Player player) {
            boolean active = teamManager.toggleSpy(player.getUniqueId());
            player.sendMessage(plugin.msg(active ? "admin-spy-enabled" : "admin-spy-disabled"));
        } else {
            sender.sendMessage(plugin.msg("console-cannot-use"));
        }
    }

    /**
     * Unlike admin delete, the current vault user is neither saved nor closed out; the admin is
     * only told who holds the lock, and the lock is cleared regardless.
     */
    private void handleAdminOpenVault(Player admin, String teamName) {
        Team team = teamManager.getTeam(teamName);
        if (team == null) {
            admin.sendMessage(plugin.msg("team-not-found"));
            return;
        }

        // Force-release lock even if someone else has it open
        if (teamManager.isVaultLocked(team.getName())) {
            UUID lockerUUID = teamManager.getVaultUser(team.getName());
            Player locker = Bukkit.getPlayer(lockerUUID);
            // An offline locker gives null from getPlayer, so the raw UUID string is shown instead
            // of a name.
            String lockerName = locker != null ? locker.getName() : lockerUUID.toString();
            admin.sendMessage(plugin.msg("admin-vault-force-open").replace("{player}", lockerName));
            // The locker is not kicked; the admin is only notified
        }

        // Release any existing lock for the team so admin can acquire it
        teamManager.unlockVault(team.getName());
        FoliaUtil.runForPlayer(plugin, admin, () -> teamGUI.openVault(admin, team));
    }

    /**
     * The help lines are fixed strings passed through ColorUtil.colorize instead of being read
     * from the message file.
     */
    private void sendAdminHelp(CommandSender sender) {
        sender.sendMessage(ColorUtil.colorize("&#89CFF0[asLiteTeam] &#FFFFFFAdmin Komutları:"));
        sender.sendMessage(ColorUtil.colorize("  &#AAAAAA/asteam reload &#777777- Config'i yenile"));
        sender.sendMessage(ColorUtil.colorize("  &#AAAAAA/asteam delete <takım> &#777777- Takımı zorla dağıt"));
        sender.sendMessage(ColorUtil.colorize("  &#AAAAAA/asteam spy &#777777- Takım sohbeti spy modunu toggle"));
        sender.sendMessage(ColorUtil.colorize("  &#AAAAAA/asteam openvault <takım> &#777777- Takım kasasını zorla aç"));
    }

    // ------------------------------------------------------------------ //
    //  Helpers
    // ------------------------------------------------------------------ //

    private boolean requirePlayer(CommandSender sender) {
        // Sends the console message itself and returns false, so callers only need to return.
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.msg("console-cannot-use"));
            return false;
        }
        return true;
    }

    // ------------------------------------------------------------------ //
    //  Tab completion
    // ------------------------------------------------------------------ //

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Uses the same split by registered command name as onCommand.
        String cmd = command.getName().toLowerCase();

        if (cmd.equals("asteam")) {
            if (args.length == 1) {
                // The first argument gets the full fixed list, without filtering by the partial
                // text.
                return Arrays.asList("reload", "delete", "spy", "openvault");
            }
            // Second argument for delete or openvault: team names that start with the typed text,
            // ignoring case, so "re" matches both "Red" and "REDS".
            if (args.length == 2 && (args[0].equalsIgnoreCase("delete") || args[0].equalsIgnoreCase("openvault"))) {
                return teamManager.getAllTeams().stream()
                        .map(t -> t.getName())
                        .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase()))
                        .toList();
            }
            return List.of();
        }

        // Player commands
        if (args.length == 1) {
            // Same as the admin branch: the full subcommand list, not filtered by the typed text.
            return Arrays.asList("create", "delete", "invite", "accept", "deny", "tp", "settings");
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("invite")) {
            // Online player names with a case-insensitive prefix match; the sender's own name is
            // included.
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase()))
                    .toList();
        }
        return List.of();
    }
}
