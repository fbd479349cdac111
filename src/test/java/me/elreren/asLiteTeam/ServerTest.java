package me.elreren.asLiteTeam;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import me.elreren.asLiteTeam.util.ColorUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/** The plugin loaded on the stand-in server (plugin.yml, then onEnable), driven as players drive it. */
abstract class ServerTest {

    /**
     * JUnit gives every test its own empty folder, so config.yml and the Database files of one
     * test never reach another.
     */
    @TempDir
    Path dir;
    /**
     * start sets this and restart replaces it; stopServer stops whichever server is current when
     * the test ends.
     */
    StandInServer server;

    /** Starts the server; config lines (e.g. "max-team-size: 2") go into config.yml first. */
    StandInServer start(String... config) throws IOException {
        // With no lines, no config.yml is written at all. The lines are joined with newlines so
        // YAML indentation such as "  type: mysql" keeps its nesting.
        if (config.length > 0) Files.writeString(dir.resolve("config.yml"), String.join("\n", config) + "\n");
        server = StandInServer.start(dir);
        return server;
    }

    @AfterEach
    void stopServer() {
        // Null when the test never called start, or when start threw before the assignment.
        if (server != null) server.stop();
    }

    AsLiteTeamPlugin plugin() {
        return (AsLiteTeamPlugin) server.plugin();
    }

    /** A message of messages.yml as the player reads it, with its prefix and placeholders filled in pairs. */
    String msg(String key, String... replacements) {
        String text = plugin().msg(key);
        // Replacements go in key/value pairs, and an odd last one is ignored: msg("team-full",
        // "{max}", "2") turns {max} into 2.
        for (int i = 0; i + 1 < replacements.length; i += 2) text = text.replace(replacements[i], replacements[i + 1]);
        // The result is plain text without colour, the form assertGot compares against
        // player.messages().
        return PlainTextComponentSerializer.plainText().serialize(ColorUtil.component(text));
    }

    void assertGot(StandInPlayer player, String key, String... replacements) {
        String expected = msg(key, replacements);
        assertTrue(player.messages().contains(expected), player + " expected \"" + expected + "\" in " + player.messages());
    }

    /** A new player who makes a team with /takım create, its name and its tag in chat. */
    StandInPlayer leader(String name, String team, String tag) {
        StandInPlayer player = server.join(name);
        // The next two chat lines are taken as the name and then the tag, so this order matters.
        server.command(player, "takım create");
        server.chat(player, team);
        server.chat(player, tag);
        return player;
    }

    /** A new player invited by the leader who accepts. */
    StandInPlayer member(StandInPlayer leader, String name, String team) {
        StandInPlayer player = server.join(name);
        // accept names the team, so the caller must pass the name the leader created.
        server.command(leader, "takım invite " + name);
        server.command(player, "takım accept " + team);
        return player;
    }
}
