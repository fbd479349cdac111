/*
 * Captures the next chat line from players who have a pending team-bank action and turns it into a
 * deposit or withdrawal between their economy account and their team's bank balance. setPending
 * marks a player with DEPOSIT or WITHDRAW. onChat then cancels that player's message and parses it
 * as an amount; once the amount is valid it clears the mark and dispatches to handleDeposit or
 * handleWithdraw. The mark map is reached from both the chat handler and the public setters, and
 * the two money handlers are synchronized on the listener.
 */
package me.elreren.asLiteTeam.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.elreren.asLiteTeam.AsLiteTeamPlugin;
import me.elreren.asLiteTeam.manager.TeamManager;
import me.elreren.asLiteTeam.model.Team;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class BankChatListener implements Listener {

    public static final String DEPOSIT = "DEPOSIT";
    public static final String WITHDRAW = "WITHDRAW";

    private final AsLiteTeamPlugin plugin;
    private final TeamManager teamManager;

    // UUID -> pending action (DEPOSIT or WITHDRAW)
    private final Map<UUID, String> pending = new ConcurrentHashMap<>();

    public BankChatListener(AsLiteTeamPlugin plugin, TeamManager teamManager) {
        this.plugin = plugin;
        this.teamManager = teamManager;
    }

    /**
     * A player holds at most one action, so a second call replaces the first.
     */
    public void setPending(UUID uuid, String action) {
        pending.put(uuid, action);
    }

    public boolean isPending(UUID uuid) {
        return pending.containsKey(uuid);
    }

    public void cancelPending(UUID uuid) {
        pending.remove(uuid);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Players with no pending action chat normally.
        if (!pending.containsKey(uuid)) return;

        // The message is cancelled before parsing, so the amount or cancel word never reaches
        // public chat, even when it is rejected.
        event.setCancelled(true);

        String input = PlainTextComponentSerializer
                .plainText().serialize(event.message()).trim();

        if (input.equalsIgnoreCase("iptal") || input.equalsIgnoreCase("cancel")) {
            pending.remove(uuid);
            player.sendMessage(plugin.msg("bank-cancelled"));
            return;
        }

        double amount;
        try {
            // Commas become dots, so "12,5" parses as 12.5. A parse failure returns without
            // touching the map, so the player stays pending and can type again.
            amount = Double.parseDouble(input.replace(",", "."));
        } catch (NumberFormatException e) {
            player.sendMessage(plugin.msg("bank-invalid-amount"));
            return;
        }

        // Double.parseDouble accepts "NaN" and "Infinity", so those are rejected here along with
        // zero and negative amounts; the action stays pending.
        if (amount <= 0 || Double.isNaN(amount) || Double.isInfinite(amount)) {
            player.sendMessage(plugin.msg("bank-invalid-amount"));
            return;
        }

        // The action is removed only once the amount is valid. Every later path ends the pending
        // state, including the silent return for a player with no team.
        String action = pending.remove(uuid);
        Team team = teamManager.getTeamByPlayer(uuid);
        if (team == null) return;

        // Check module/bank is active
        if (!plugin.getConfig().getBoolean("modules.team-bank.enabled", true)) {
            player.sendMessage(plugin.msg("bank-disabled-module"));
            return;
        }
        if (!team.isBankStatus()) {
            player.sendMessage(plugin.msg("bank-disabled"));
            return;
        }
        if (!plugin.hasEconomy()) {
            player.sendMessage(plugin.msg("bank-disabled-module"));
            return;
        }

        if (DEPOSIT.equals(action)) {
            handleDeposit(player, team, amount);
        } else if (WITHDRAW.equals(action)) {
            handleWithdraw(player, team, amount);
        }
    }

    /**
     * Checks the player's balance before withdrawing. For example, a balance of 40 with an amount
     * of 50 stops here and reports {balance} 40.
     */
    private synchronized void handleDeposit(Player player, Team team, double amount) {
        Economy eco = plugin.getEconomy();
        double playerBalance = eco.getBalance(player);
        if (playerBalance < amount) {
            player.sendMessage(plugin.msg("bank-not-enough-money")
                    .replace("{balance}", format(playerBalance)));
            return;
        }
        // The team is credited only if the economy reports that the withdrawal succeeded.
        EconomyResponse res = eco.withdrawPlayer(player, amount);
        if (!res.transactionSuccess()) {
            player.sendMessage(plugin.msg("bank-not-enough-money")
                    .replace("{balance}", format(playerBalance)));
            return;
        }
        team.addBankBalance(amount);
        teamManager.saveTeamAsync(team);
        player.sendMessage(plugin.msg("bank-deposited")
                .replace("{amount}", format(amount))
                .replace("{balance}", format(team.getBankBalance())));
    }

    private synchronized void handleWithdraw(Player player, Team team, double amount) {
        // Only players for whom canManage is true may withdraw; deposits have no such check.
        if (!team.canManage(player.getUniqueId())) {
            player.sendMessage(plugin.msg("bank-no-permission-withdraw"));
            return;
        }
        if (team.getBankBalance() < amount) {
            player.sendMessage(plugin.msg("bank-not-enough-balance")
                    .replace("{balance}", format(team.getBankBalance())));
            return;
        }
        Economy eco = plugin.getEconomy();
        // The player is paid before the team balance is reduced, so a failed payment leaves the
        // team balance unchanged.
        if (!eco.depositPlayer(player, amount).transactionSuccess()) {
            player.sendMessage(plugin.msg("bank-withdraw-failed"));
            return;
        }
        team.subtractBankBalance(amount);
        teamManager.saveTeamAsync(team);
        player.sendMessage(plugin.msg("bank-withdrawn")
                .replace("{amount}", format(amount))
                .replace("{balance}", format(team.getBankBalance())));
    }

    /**
     * Whole values print without decimals, so 5.0 gives "5"; others get two places, so 2.5 gives
     * "2.50". Infinity is excluded because Math.floor returns it unchanged.
     */
    private static String format(double value) {
        if (value == Math.floor(value) && !Double.isInfinite(value))
            return String.valueOf((long) value);
        return String.format("%.2f", value);
    }
}
