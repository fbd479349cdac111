/*
 * Drives the main team menu opened with /takım: the member list and role changes, leadership
 * transfer, the shared vault and its one-user lock, team chat, leaving with confirmation, home
 * teleport with a warmup, and bank deposits and withdrawals typed into chat. Most tests build the
 * team() fixture, then reach a feature by clicking fixed slots (0 members, 8 vault, 18 chat, 20
 * home, 22 close, 24 bank, 26 leave) and assert on menu titles, item text and message keys. Vault
 * saves finish asynchronously, so tests that reopen the vault or restart the server wait for the
 * file first.
 */
package me.elreren.asLiteTeam;

import static org.bukkit.event.inventory.ClickType.LEFT;
import static org.bukkit.event.inventory.ClickType.RIGHT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Jobs 10-16 of JOBS.md: the main team menu. */
class MainMenuTest extends ServerTest {

    /**
     * Set by team() and reassigned when a player rejoins or the server restarts.
     */
    StandInPlayer ali, veli;

    /** Ali leads Kartal [KRT], Veli is a member. */
    void team() throws IOException {
        start();
        ali = leader("Ali", "Kartal", "KRT");
        veli = member(ali, "Veli", "Kartal");
    }

    /** The player opens the main menu with /takım and clicks a slot. */
    void menu(StandInPlayer player, int slot, ClickType click) {
        server.command(player, "takım");
        server.click(player, slot, click);
    }

    /**
     * Returns the slot whose item text equals the given text. orElseThrow fails the test if no
     * such item is shown.
     */
    int slotOf(StandInPlayer player, String item) {
        return player.menuItems().entrySet().stream().filter(e -> e.getValue().equals(item)).findFirst().orElseThrow().getKey();
    }

    /** StorageManager writes a closed vault on its own thread: wait until the file holds an item. */
    void awaitVaultSaved() throws Exception {
        Path file = dir.resolve("Database/yml/vault/kartal.yml");
        // Unlike waitFor, this loop never asserts. After about 2 seconds it returns quietly, and a
        // missed save shows up in the steps that follow.
        for (int i = 0; i < 40 && !(Files.exists(file) && Files.readString(file).contains("slot-")); i++) Thread.sleep(50);
    }

    @Test
    void membersPageShowsRolesAndManagesMembers() throws Exception {
        team();
        // Veli quits first so that his row shows him as offline.
        server.quit(veli);
        menu(ali, 0, LEFT);
        assertEquals("Üyeler", ali.menuTitle());
        assertEquals("Ali | Rol: Lider | Durum: Çevrimiçi | Öldürme: 0 Ölüm: 0", ali.menuItem(10));
        assertTrue(ali.menuItem(11).startsWith("Veli | Rol: Üye | Durum: Çevrimdışı"), ali.menuItem(11));
        server.close(ali);

        veli = server.join("Veli");
        menu(ali, 0, LEFT);
        // The leader sees kick and role hints on another member's row.
        assertTrue(ali.menuItem(11).endsWith("Sol tık: takımdan at | Sağ tık: rolünü değiştir"), ali.menuItem(11));
        server.click(ali, 11, RIGHT);
        assertEquals("Rol Yönetimi: Veli", ali.menuTitle());
        // Slot 13 of the role menu sets the Yetkili role.
        server.click(ali, 13);
        assertGot(ali, "role-set", "{player}", "Veli", "{role}", "Yetkili");
        assertGot(veli, "your-role-changed", "{role}", "Yetkili");

        menu(ali, 0, LEFT);
        assertTrue(ali.menuItem(11).startsWith("Veli | Rol: Yetkili"), ali.menuItem(11));
        server.click(ali, 11, LEFT);
        assertEquals("Onayla mı?", ali.menuTitle());
        // Slot 2 of the confirm menu accepts. After the kick the members page is shown again
        // without Veli.
        server.click(ali, 2);
        assertGot(ali, "kicked-player", "{player}", "Veli");
        assertGot(veli, "kicked-from-team", "{team}", "Kartal");
        assertEquals("Üyeler", ali.menuTitle());
        assertFalse(ali.menuItems().containsValue("Veli"));
    }

    @Test
    void rolesOnlyManagersActOnlyTheLeaderTransfers() throws Exception {
        team();
        StandInPlayer can = member(ali, "Can", "Kartal");
        // Can is a plain member, so both clicks on Veli's row leave him on the members page.
        menu(can, 0, LEFT);
        server.click(can, slotOf(can, "Veli"), LEFT);
        assertEquals("Üyeler", can.menuTitle());
        server.click(can, slotOf(can, "Veli"), RIGHT);
        assertEquals("Üyeler", can.menuTitle());

        menu(ali, 0, LEFT);
        server.click(ali, slotOf(ali, "Veli"), RIGHT);
        // Ali promotes Veli to Yetkili so that Veli can manage roles below.
        server.click(ali, 13);
        menu(veli, 0, LEFT);
        server.click(veli, slotOf(veli, "Can"), RIGHT);
        assertEquals("Rol Yönetimi: Can", veli.menuTitle());
        // A non-leader sees no transfer button, and clicking slot 15 keeps the role menu open;
        // slot 11 sets the Üye role.
        assertFalse(veli.menuItems().containsValue("Liderliği Devret"));
        server.click(veli, 15);
        assertEquals("Rol Yönetimi: Can", veli.menuTitle());
        server.click(veli, 11);
        assertGot(veli, "role-set", "{player}", "Can", "{role}", "Üye");

        menu(ali, 0, LEFT);
        server.click(ali, slotOf(ali, "Veli"), RIGHT);
        // Only the leader gets the transfer button at slot 15.
        assertEquals("Liderliği Devret", ali.menuItems().get(15));
        server.click(ali, 15);
        assertEquals("Onayla mı?", ali.menuTitle());
        server.click(ali, 2);
        assertGot(ali, "leadership-transferred", "{player}", "Veli");
        assertGot(veli, "you-are-leader", "{team}", "Kartal");
        // Slot 4 is the team header, which now names Veli as leader.
        assertTrue(ali.menuItem(4).startsWith("Kartal | Lider: Veli"), ali.menuItem(4));
    }

    @Test
    void vaultIsSharedAndSavedOnClose() throws Exception {
        team();
        menu(ali, 8, LEFT);
        assertEquals("Klan Sandığı: Kartal", ali.menuTitle());
        assertGot(ali, "vault-opened");
        server.put(ali, 0, new ItemStack(Material.DIAMOND, 5));
        server.close(ali);
        // Veli opens the vault only after the save lands, so he reads the stored diamonds.
        awaitVaultSaved();
        menu(veli, 8, LEFT);
        assertEquals("DIAMOND x5", veli.menuItem(0));
    }

    @Test
    void vaultOneUserLockedRowKeptOverRestartBlocksDisband() throws Exception {
        team();
        menu(veli, 8, LEFT);
        server.put(veli, 1, new ItemStack(Material.DIAMOND));
        // The item Veli just placed in his still-open vault already blocks disbanding.
        server.command(ali, "takım delete");
        server.click(ali, 2);
        assertGot(ali, "vault-not-empty");
        server.close(veli);
        awaitVaultSaved();
        menu(ali, 8, LEFT);
        menu(veli, 8, LEFT);
        // A second opener is refused with the holder's name, and no menu opens.
        assertGot(veli, "vault-in-use", "{player}", "Ali");
        assertNull(veli.menuTitle());
        // Slot 27 is a filler: the click is cancelled and Ali's own inventory stays empty.
        assertFalse(server.click(ali, 27));
        assertEquals(" ", ali.menuItem(27));
        assertTrue(Arrays.stream(ali.inventory().getContents()).allMatch(Objects::isNull));
        server.put(ali, 0, new ItemStack(Material.DIAMOND));
        // Slot 31 closes the vault, which triggers the save.
        server.click(ali, 31);
        assertNull(ali.menuTitle());
        awaitVaultSaved();

        // After the restart the saved diamond is still in slot 0 and still blocks disbanding, so
        // Ali stays on the main menu.
        server = server.restart();
        ali = server.join("Ali");
        menu(ali, 8, LEFT);
        assertEquals("DIAMOND", ali.menuItem(0));
        server.close(ali);
        server.command(ali, "takım delete");
        server.click(ali, 2);
        assertGot(ali, "vault-not-empty");
        assertEquals("Takım Menüsü", ali.menuTitle());
    }

    @Test
    void teamChatGoesToTheTeamAndSpies() throws Exception {
        team();
        StandInPlayer emre = server.join("Emre");
        StandInPlayer admin = server.join("Admin", true);
        server.command(admin, "asteam spy");
        menu(ali, 18, LEFT);
        assertGot(ali, "team-chat-enabled");
        assertEquals("Takım Sohbeti: Açık", ali.menuItems().get(18));
        server.chat(ali, "selam");
        assertTrue(veli.messages().contains("[Takım] KRT Ali » selam"), veli.messages().toString());
        assertTrue(admin.messages().contains("[SPY] Kartal » [Takım] KRT Ali » selam"), admin.messages().toString());
        assertFalse(emre.messages().stream().anyMatch(m -> m.contains("selam")), emre.messages().toString());
        // A right click on slot 24 starts the withdraw prompt, so the next chat line is taken as
        // an amount, not team chat, even with team chat on.
        menu(ali, 24, RIGHT);
        server.chat(ali, "5");
        assertFalse(veli.messages().contains("[Takım] KRT Ali » 5"), "the bank input went to team chat");
    }

    @Test
    void leaveAfterConfirm() throws Exception {
        team();
        menu(veli, 26, LEFT);
        assertEquals("Onayla mı?", veli.menuTitle());
        server.click(veli, 2);
        assertGot(veli, "left-team", "{team}", "Kartal");
        assertGot(ali, "member-left", "{player}", "Veli");
        server.command(veli, "takım");
        assertGot(veli, "no-team-message");
    }

    @Test
    void leaderCannotLeave() throws Exception {
        start();
        ali = leader("Ali", "Kartal", "KRT");
        menu(ali, 26, LEFT);
        server.click(ali, 2);
        assertGot(ali, "leader-cannot-leave");
        server.command(ali, "takım");
        assertEquals("Takım Menüsü", ali.menuTitle());
    }

    @Test
    void homeTeleportsAfterWarmup() throws Exception {
        team();
        menu(veli, 20, LEFT);
        assertGot(veli, "home-not-set");
        server.move(ali, "world", 10, 64, 20);
        server.command(ali, "takım settings");
        server.click(ali, 11);
        menu(veli, 20, LEFT);
        assertGot(veli, "home-warmup-start", "{seconds}", "3");
        server.advance(40);
        // Clicking home again 40 ticks into the 3-second (60-tick) warmup restarts it. Veli is
        // still at spawn 99 ticks after the first click and arrives 61 ticks after the second.
        menu(veli, 20, LEFT);
        server.advance(59);
        assertEquals(0.5, veli.getLocation().getX());
        server.advance(2);
        assertGot(veli, "home-tp-success");
        assertEquals(ali.getLocation().toString(), veli.getLocation().toString());
    }

    @Test
    void bankDepositsAndWithdraws() throws Exception {
        team();
        server.money(veli, 100);
        menu(veli, 24, LEFT);
        assertGot(veli, "bank-input-deposit");
        server.chat(veli, "40");
        assertGot(veli, "bank-deposited", "{amount}", "40", "{balance}", "40");
        assertEquals(60, server.balance(veli));
        menu(ali, 24, RIGHT);
        assertGot(ali, "bank-input-withdraw");
        server.chat(ali, "15");
        assertGot(ali, "bank-withdrawn", "{amount}", "15", "{balance}", "25");
        assertEquals(15, server.balance(ali));
        // With this large wallet amount the test expects the economy to refuse the payout, so the
        // withdrawal fails and the bank keeps 25.
        server.money(ali, 10_000_000_000_000.0 - 15);
        menu(ali, 24, RIGHT);
        server.chat(ali, "5");
        assertGot(ali, "bank-withdraw-failed");
        server.command(ali, "takım");
        assertTrue(ali.menuItem(24).contains("Bakiye: 25"), ali.menuItem(24));
    }

    @Test
    void bankRefusals() throws Exception {
        team();
        server.money(veli, 10);
        menu(veli, 24, LEFT);
        // An invalid amount keeps the prompt open; "iptal" cancels it, and the chat line after
        // that is ordinary chat again.
        server.chat(veli, "abc");
        assertGot(veli, "bank-invalid-amount");
        server.chat(veli, "iptal");
        assertGot(veli, "bank-cancelled");
        server.chat(veli, "5");
        assertTrue(ali.messages().contains("<Veli> 5"), "after iptal a chat line is chat again");
        menu(veli, 24, LEFT);
        // Veli has 10, so a 50 deposit is refused with his balance in the message.
        server.chat(veli, "50");
        assertGot(veli, "bank-not-enough-money", "{balance}", "10");
        // A plain member may not withdraw.
        menu(veli, 24, RIGHT);
        assertGot(veli, "bank-no-permission-withdraw");
        menu(ali, 24, RIGHT);
        server.chat(ali, "5");
        // The bank is empty, so even the leader cannot withdraw 5.
        assertGot(ali, "bank-not-enough-balance", "{balance}", "0");
        server.command(ali, "takım settings");
        // Slot 15 of the settings menu switches the bank off, after which deposits are refused.
        server.click(ali, 15);
        menu(veli, 24, LEFT);
        assertGot(veli, "bank-disabled");
    }

    @Test
    void closeButtonClosesTheMenu() throws Exception {
        start();
        ali = leader("Ali", "Kartal", "KRT");
        menu(ali, 22, LEFT);
        assertNull(ali.menuTitle());
    }
}
