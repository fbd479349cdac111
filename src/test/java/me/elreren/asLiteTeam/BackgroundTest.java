/*
 * Covers behavior outside direct commands: damage between teammates for hits, shots, splashes and
 * clouds, and the team and module switches that allow it. It also covers the five-minute
 * auto-save, the leaderboard task, placeholder values, kill and death counting with the teleport
 * cooldown after a death, and menu file generation and key merging. Time-driven tests advance the
 * server by a number of ticks instead of sleeping.
 */
package me.elreren.asLiteTeam;

import static me.elreren.asLiteTeam.AdminTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class BackgroundTest extends ServerTest {

    @Test
    void teammatesCannotHurtEachOtherButOthersCan() throws Exception {
        start();
        StandInPlayer ali = leader("Ali", "Kartal", "KRT");
        StandInPlayer veli = member(ali, "Veli", "Kartal");
        StandInPlayer can = leader("Can", "Aslan", "ASL");

        // hit and shoot report whether damage went through; splash and cloud return the players
        // that were affected. Ali splashing Veli and Can affects only Can.
        assertFalse(server.hit(ali, veli));
        assertFalse(server.shoot(veli, ali));
        assertEquals(List.of(can), server.splash(ali, veli, can));
        assertEquals(List.of(can), server.cloud(veli, ali, can));
        assertTrue(server.hit(ali, can));
        assertTrue(server.shoot(can, veli));
        assertEquals(List.of(ali, veli), server.splash(can, ali, veli));
    }

    @Test
    void friendlyFireNeedsTeamSwitchAndModule() throws Exception {
        start();
        StandInPlayer ali = leader("Ali", "Kartal", "KRT");
        StandInPlayer veli = member(ali, "Veli", "Kartal");
        server.command(ali, "takım settings");
        // Slot 13 of the settings menu toggles the team's friendly fire.
        server.click(ali, 13);
        assertGot(ali, "settings-ff-enabled");
        assertTrue(server.hit(ali, veli));
        assertTrue(server.shoot(veli, ali));
        assertEquals(List.of(veli), server.splash(ali, veli));
        assertEquals(List.of(ali), server.cloud(veli, ali));

        // With the module disabled in config, all four checks block damage again after the
        // restart. The team switch on its own is not enough.
        Files.writeString(dir.resolve("config.yml"), "modules:\n  friendly-fire:\n    enabled: false\n");
        // restart returns a new server object, so the players rejoin by name.
        server = server.restart();
        ali = server.join("Ali");
        veli = server.join("Veli");
        assertFalse(server.hit(ali, veli));
        assertFalse(server.shoot(veli, ali));
        assertEquals(List.of(), server.splash(ali, veli));
        assertEquals(List.of(), server.cloud(veli, ali));
    }

    @Test
    void autoSaveWritesAllTeamsEveryFiveMinutes() throws Exception {
        start();
        leader("Ali", "Kartal", "KRT");
        Path file = dir.resolve("Database/yml/team/kartal.yml");
        // Team creation writes the file; the test waits for it and then deletes it to show that
        // the timer writes it again.
        waitFor(() -> Files.exists(file));
        Files.delete(file);
        // 6000 ticks is the auto-save period set at plugin enable.
        server.advance(6000);
        assertTrue(Files.exists(file));
    }

    @Test
    void leaderboardTaskRanksTeamsByKills() throws Exception {
        start();
        StandInPlayer ali = leader("Ali", "Kartal", "KRT");
        StandInPlayer can = leader("Can", "Aslan", "ASL");
        StandInPlayer ece = member(can, "Ece", "Aslan");
        String top = "%asteam_name_top_1% %asteam_kill_top_1% %asteam_name_top_2% %asteam_kill_top_2%";
        server.kill(ali, can);
        // Ranks are recomputed only on the 1200-tick timer.
        server.advance(1200);
        assertEquals("Kartal 1 Aslan 0", server.papi(ali, top));

        server.kill(can, ali);
        server.kill(ece, ali);
        // Before the next run, the names keep the old order while the kill placeholders already
        // read current counts: Aslan has 2, one each from Can and Ece.
        assertEquals("Kartal 1 Aslan 2", server.papi(ali, top));
        server.advance(1200);
        assertEquals("Aslan 2 Kartal 1", server.papi(ali, top));
    }

    @Test
    void placeholdersShowTeamAndCounts() throws Exception {
        start();
        StandInPlayer ali = leader("Ali", "Kartal", "KRT");
        StandInPlayer can = server.join("Can");
        server.kill(ali, can);
        server.kill(can, ali);
        String text = "%asteam_teamname% %asteam_teamtag% %asteam_kill% %asteam_death% %asteam_name_top_2% %asteam_kill_top_2%";
        // Ali's team has one kill and one death. There is no second team, so top 2 shows "-" and
        // 0. Can has no team, so his values read "Takımsız", "-", 0 and 0 even though he killed
        // Ali.
        assertEquals("Kartal KRT 1 1 - 0", server.papi(ali, text));
        assertEquals("Takımsız - 0 0 - 0", server.papi(can, text));
    }

    @Test
    void deathCountsForBothTeamsAndStartsTeleportCooldown() throws Exception {
        start();
        StandInPlayer ali = leader("Ali", "Kartal", "KRT");
        StandInPlayer veli = member(ali, "Veli", "Kartal");
        StandInPlayer can = leader("Can", "Aslan", "ASL");
        // Can's self-kill adds a death but no kill, so Aslan reads "1 1": one kill for Veli and
        // one death. Kartal reads "0 1" for Veli's death.
        server.kill(can, veli);
        server.kill(can, can);
        String counts = "%asteam_kill% %asteam_death%";
        assertEquals("0 1", server.papi(ali, counts));
        assertEquals("1 1", server.papi(can, counts));

        server.command(veli, "takım tp");
        // Only the text before {seconds} is compared, since the remaining time varies.
        String cooldown = msg("tp-death-cooldown").split("\\{seconds}")[0];
        assertTrue(veli.messages().stream().anyMatch(m -> m.startsWith(cooldown)), veli.messages().toString());
        // Ali did not die, so his teleport menu opens without a cooldown.
        server.command(ali, "takım tp");
        assertEquals("Takım Işınlanma", ali.menuTitle());
    }

    @Test
    void unknownLocaleGetsCopiesOfTurkishMenus() throws Exception {
        // No English menus are bundled, so the Turkish menus are copied to Locale_EN and shown
        // with Turkish text.
        start("locale: en");
        StandInPlayer ali = leader("Ali", "Kartal", "KRT");
        server.command(ali, "takım");
        assertEquals("Takım Menüsü", ali.menuTitle());
        assertEquals("Klan Sandığı", ali.menuItems().get(8));
        for (String menu : List.of("gui", "verify", "members", "rank", "storage", "teleport", "settings")) {
            assertTrue(Files.exists(dir.resolve("menus/Locale_EN/" + menu + ".yml")), menu);
        }
    }

    @Test
    void missingMenuKeysAreMergedAndChangedOnesKept() throws Exception {
        // gui.yml is seeded with only a title before startup. The custom title must survive, and
        // missing keys such as the close button must be added from the defaults.
        Path gui = dir.resolve("menus/Locale_TR/gui.yml");
        Files.createDirectories(gui.getParent());
        Files.writeString(gui, "title: '&8Benim Menüm'\n");
        start();
        StandInPlayer ali = leader("Ali", "Kartal", "KRT");
        server.command(ali, "takım");
        assertEquals("Benim Menüm", ali.menuTitle());
        assertEquals("Kapat", ali.menuItems().get(22));
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(gui.toFile());
        assertEquals("&8Benim Menüm", saved.getString("title"));
        assertEquals("&#FF4444Kapat", saved.getString("items.close.name"));
    }
}
