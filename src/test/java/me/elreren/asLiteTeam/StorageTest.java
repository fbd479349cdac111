/*
 * Checks that a team and the contents of its vault survive a server restart on YAML, SQLite and
 * MySQL storage, and that an unreachable MySQL leaves the data in YAML files. roundTrip drives one
 * leader through creating the team and filling the vault. It then restarts, rejoins, reads the
 * vault slot, and checks whether the team's YAML file exists, which tells which backend held the
 * data. The MySQL test needs a database listening on localhost:3306 with the credentials in
 * mysql().
 */
package me.elreren.asLiteTeam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

class StorageTest extends ServerTest {

    /**
     * These are the config lines for the MySQL backend. The port is a parameter so that
     * unreachableMysqlFallsBackToYaml can point at port 1.
     */
    static String[] mysql(int port) {
        return new String[] {"database:", "  type: mysql", "  mysql:", "    host: localhost", "    port: " + port,
                "    database: asliteteam_test", "    username: asteam", "    password: asteam"};
    }

    /** The player makes the team and puts diamonds in its vault; after a restart both are there. */
    private void roundTrip(String player, String team, boolean yml, String... config) throws Exception {
        start(config);
        StandInPlayer p = leader(player, team, team.substring(0, 3));
        server.command(p, "takım");
        // Slot 8 of the main menu opens the vault, and slot 0 of the vault gets the diamonds.
        server.click(p, 8);
        server.put(p, 0, new ItemStack(Material.DIAMOND, 5));
        server.close(p);
        server = server.restart();
        p = server.join(player);
        server.command(p, "takım");
        server.click(p, 8);
        assertEquals("DIAMOND x5", p.menuItem(0), String.join(" ", config));
        // The YAML file is named after the team in lower case, so "Kartal" is stored as
        // kartal.yml.
        assertEquals(yml, Files.exists(dir.resolve("Database/yml/team/" + team.toLowerCase() + ".yml")), "YAML used");
    }

    @Test
    void teamAndVaultSurviveRestartOnYmlAndSqlite(@TempDir Path sqlite) throws Exception {
        roundTrip("Ali", "Kartal", true);
        server.stop();
        // roundTrip leaves its restarted server running, so it is stopped first. Moving to a fresh
        // folder makes the SQLite run start with no YAML files left over.
        dir = sqlite;
        Locale locale = Locale.getDefault();
        // Under tr-TR, Java lower-cases "I" to a dotless ı, so "SQLITE" lower-cased with the
        // default locale would not read as "sqlite".
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            roundTrip("Ali", "Kartal", false, "database:", "  type: SQLITE");
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void teamAndVaultSurviveRestartOnMysql() throws Exception {
        try {
            roundTrip("Mert", "Vasak", false, mysql(3306));
        } finally {
            // The team is deleted in finally so the shared database does not keep Vasak for the
            // next run. The restart that follows shows the delete reached MySQL.
            server.console("asteam delete Vasak");
        }
        server = server.restart();
        StandInPlayer mert = server.join("Mert");
        server.command(mert, "takım");
        assertGot(mert, "no-team-message");
    }

    @Test
    void unreachableMysqlFallsBackToYaml() throws Exception {
        // Nothing listens on port 1, so the connection fails.
        start(mysql(1));
        leader("Mert", "Vasak", "VSK");
        server.stop();
        assertTrue(Files.exists(dir.resolve("Database/yml/team/vasak.yml")));
    }
}
