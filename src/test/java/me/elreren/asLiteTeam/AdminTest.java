/*
 * Exercises the admin side of the asteam command on a test server: reload picking up edited files,
 * deleting a team from the console, spying on team chat, opening another team's vault, and
 * refusals. Each test calls start(), creates players through the leader and member helpers from
 * ServerTest, then drives commands and menu clicks and checks messages, menu titles and files
 * under the data folder. Team and vault files are written asynchronously, so file checks poll with
 * waitFor.
 */
package me.elreren.asLiteTeam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class AdminTest extends ServerTest {

    /**
     * Polls up to 40 times at 50 ms intervals, about 2 seconds in total. It then asserts once
     * more, so a condition that becomes true on the last check still passes. BackgroundTest reuses
     * it through a static import.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean(), "not done within 2 s");
    }

    /**
     * Slot 8 of the main menu is the vault button.
     */
    private void openVault(StandInPlayer p) {
        server.command(p, "takım");
        server.click(p, 8);
    }

    @Test
    void reloadReadsConfigMessagesAndMenusAgain() throws Exception {
        // Edits made before the reload: a message text in messages.yml, the main menu title in
        // gui.yml, and a config that only switches team teleport off.
        start();
        StandInPlayer ali = leader("Ali", "Kartal", "KRT");
        StandInPlayer op = server.join("Yonetici", true);
        Path messages = dir.resolve("messages.yml"), gui = dir.resolve("menus/Locale_TR/gui.yml");
        Files.writeString(messages, Files.readString(messages).replace("Ayarlar, mesajlar ve menüler yenilendi.", "Yenilendi!"));
        Files.writeString(gui, Files.readString(gui).replace("title: '&8Takım Menüsü'", "title: '&8Yeni Menü'"));
        // config.yml is overwritten completely, so the test expects the module switch to take
        // effect after reload.
        Files.writeString(dir.resolve("config.yml"), "modules:\n  team-teleport:\n    enabled: false\n");

        server.command(op, "asteam reload");
        assertTrue(op.messages().contains("[asLiteTeam] Yenilendi!"), op.messages().toString());
        server.command(ali, "takım tp");
        assertGot(ali, "tp-disabled");
        server.command(ali, "takım");
        assertEquals("Yeni Menü", ali.menuTitle());
        // Slot 22 is the close button; a null title means no menu is open.
        server.click(ali, 22);
        assertNull(ali.menuTitle());
    }

    @Test
    void deleteDisbandsTeamAndClosesItsOpenVault() throws Exception {
        start();
        StandInPlayer ali = leader("Ali", "Kartal", "KRT");
        StandInPlayer veli = member(ali, "Veli", "Kartal");
        openVault(veli);

        // The console names the team in lower case while it was created as "Kartal", so the lookup
        // must ignore case. The deletion must also close Veli's open vault.
        server.console("asteam delete kartal");
        assertNull(veli.menuTitle());
        assertGot(ali, "team-deleted");
        assertGot(veli, "team-deleted");
        assertTrue(server.consoleMessages().contains(msg("admin-team-deleted", "{name}", "Kartal")));
        server.command(ali, "takım");
        assertGot(ali, "no-team-message");
        // The team file is removed asynchronously, so its absence is polled.
        waitFor(() -> !Files.exists(dir.resolve("Database/yml/team/kartal.yml")));
    }

    @Test
    void spyReadsOtherTeamsChatUntilToggledOff() throws Exception {
        start();
        StandInPlayer ali = leader("Ali", "Kartal", "KRT");
        StandInPlayer veli = member(ali, "Veli", "Kartal");
        StandInPlayer op = server.join("Yonetici", true);
        server.command(ali, "takım");
        // Slot 18 toggles team chat for the player.
        server.click(ali, 18);
        assertGot(ali, "team-chat-enabled");

        server.command(op, "asteam spy");
        assertGot(op, "admin-spy-enabled");
        server.chat(ali, "selam");
        assertTrue(veli.messages().contains("[Takım] KRT Ali » selam"));
        // The spy copy is the team chat line prefixed with "[SPY] " and the team name.
        assertTrue(op.messages().contains("[SPY] Kartal » [Takım] KRT Ali » selam"), op.messages().toString());

        server.command(op, "asteam spy");
        assertGot(op, "admin-spy-disabled");
        server.chat(ali, "gizli");
        // After the second toggle the admin receives no copy of the new line.
        assertFalse(op.messages().stream().anyMatch(m -> m.contains("gizli")));
    }

    @Test
    void openvaultShowsThatTeamsVault() throws Exception {
        start();
        StandInPlayer ali = leader("Ali", "Kartal", "KRT");
        openVault(ali);
        server.put(ali, 0, new ItemStack(Material.DIAMOND, 3));
        // Closing the vault triggers a save; the test waits until slot-0 appears in the file so
        // the admin reads the saved contents.
        server.close(ali);
        Path vault = dir.resolve("Database/yml/vault/kartal.yml");
        waitFor(() -> YamlConfiguration.loadConfiguration(vault.toFile()).contains("slot-0"));

        StandInPlayer op = server.join("Yonetici", true);
        server.command(op, "asteam openvault Kartal");
        assertEquals("Klan Sandığı: Kartal", op.menuTitle());
        assertEquals("DIAMOND x3", op.menuItem(0));
    }

    @Test
    void openvaultWhileAMemberHoldsTheVaultStillOpensIt() throws Exception {
        start();
        StandInPlayer ali = leader("Ali", "Kartal", "KRT");
        openVault(ali);
        StandInPlayer op = server.join("Yonetici", true);

        server.command(op, "asteam openvault Kartal");
        // Ali still has the vault open, yet the admin gets it too, with a message naming the
        // current holder.
        assertGot(op, "admin-vault-force-open", "{player}", "Ali");
        assertEquals("Klan Sandığı: Kartal", op.menuTitle());
    }

    @Test
    void refusals() throws Exception {
        start();
        StandInPlayer ali = leader("Ali", "Kartal", "KRT");
        StandInPlayer op = server.join("Yonetici", true);

        // Ali lacks admin rights, so the delete is refused and the team menu still opens.
        server.command(ali, "asteam delete Kartal");
        assertFalse(ali.messages().contains(msg("admin-team-deleted", "{name}", "Kartal")));
        server.command(ali, "takım");
        assertEquals("Takım Menüsü", ali.menuTitle());

        server.console("asteam delete Yok");
        assertTrue(server.consoleMessages().contains(msg("team-not-found")));
        server.command(op, "asteam openvault Yok");
        assertGot(op, "team-not-found");
        // Spy mode needs a player sender, so the console is refused.
        server.console("asteam spy");
        assertTrue(server.consoleMessages().contains(msg("console-cannot-use")));
    }
}
