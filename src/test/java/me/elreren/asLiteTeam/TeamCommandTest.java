package me.elreren.asLiteTeam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Jobs 1-9 of JOBS.md: the player command /takım. */
class TeamCommandTest extends ServerTest {

    /** The message with any number in place of {seconds}. */
    void assertGotSeconds(StandInPlayer player, String key, String... replacements) {
        // The message must hold {seconds} exactly once. The -1 limit keeps a trailing empty part,
        // so "Wait {seconds}" still yields two parts: "Wait " and "".
        String[] parts = msg(key, replacements).split("\\{seconds}", -1);
        // \Q…\E makes the message text match literally, while \d+ accepts any remaining count.
        assertTrue(player.messages().stream().anyMatch(m -> m.matches("\\Q" + parts[0] + "\\E\\d+\\Q" + parts[1] + "\\E")),
                player + " expected " + key + " in " + player.messages());
    }

    @Test
    void commandOpensMainMenuOnlyInATeam() throws Exception {
        start();
        StandInPlayer veli = server.join("Veli");
        server.command(veli, "takım");
        assertGot(veli, "no-team-message");
        // A player with no team gets the message but no menu.
        assertNull(veli.menuTitle());

        StandInPlayer ali = leader("Ali", "Kartal", "KRT");
        server.command(ali, "takım");
        assertEquals("Takım Menüsü", ali.menuTitle());
        // Slot 4 of the main menu describes the team, starting with its name and leader.
        assertTrue(ali.menuItem(4).startsWith("Kartal | Lider: Ali"), ali.menuItem(4));
    }

    @Test
    void createTakesNameThenTag() throws Exception {
        start();
        StandInPlayer veli = server.join("Veli");
        StandInPlayer ali = server.join("Ali");
        server.command(ali, "takım create");
        assertGot(ali, "creation-start");
        server.chat(ali, "Kartal");
        assertGot(ali, "creation-tag-prompt");
        server.chat(ali, "KRT");
        assertGot(ali, "team-created", "{name}", "Kartal", "{tag}", "KRT");
        assertTrue(veli.messages().contains("Ali yeni bir takım kurdu: Kartal"), veli.messages().toString());
        assertFalse(veli.messages().contains("<Ali> Kartal"), "the name went to chat");
        server.command(ali, "takım");
        assertEquals("Takım Menüsü", ali.menuTitle());
    }

    @Test
    void createRefusesBadNamesAndTagsAndTimesOut() throws Exception {
        start();
        leader("Can", "Kartal", "KRT");
        StandInPlayer ali = server.join("Ali");
        server.command(ali, "takım create");
        // After each refusal the prompt stays on the same step: name refusals are followed by more
        // names, and tag refusals by more tags.
        server.chat(ali, "ab");
        assertGot(ali, "creation-name-invalid");
        server.chat(ali, "kartal");
        assertGot(ali, "creation-name-taken");
        server.chat(ali, "Admin");
        assertGot(ali, "creation-name-blacklisted");
        server.chat(ali, "Sahin");
        // "TOOLONG" has seven characters and is rejected as a tag.
        server.chat(ali, "TOOLONG");
        assertGot(ali, "creation-tag-invalid");
        server.chat(ali, "adm");
        assertGot(ali, "creation-tag-blacklisted");
        server.chat(ali, "krt");
        assertGot(ali, "creation-tag-taken");
        server.chat(ali, "SHN");
        assertGot(ali, "team-created", "{name}", "Sahin", "{tag}", "SHN");

        StandInPlayer veli = server.join("Veli");
        server.command(veli, "takım create");
        // 300 ticks, which is 15 seconds at 20 ticks per second, is enough for the default
        // creation prompt to time out.
        server.advance(300);
        assertGot(veli, "creation-timeout");
        server.chat(veli, "Bayrak");
        assertTrue(ali.messages().contains("<Veli> Bayrak"), "after the timeout a chat line is chat again");
    }

    @Test
    void inviteSendsClickableButtonsAndExpires() throws Exception {
        start("invite-cooldown-seconds: 0");
        StandInPlayer ali = leader("Ali", "Kartal", "KRT");
        StandInPlayer veli = server.join("Veli");
        server.command(ali, "takım invite Veli");
        assertGot(ali, "invite-sent", "{player}", "Veli");
        assertTrue(veli.messages().contains("Ali seni Kartal takımına davet etti!"), veli.messages().toString());
        // The invite's last component is the button line: the line itself runs accept, and its
        // child 1 runs deny.
        Component buttons = veli.components().get(veli.components().size() - 1);
        assertEquals(ClickEvent.runCommand("/takım accept Kartal"), buttons.clickEvent());
        assertEquals(ClickEvent.runCommand("/takım deny"), buttons.children().get(1).clickEvent());

        // Timeline: invite 1 is sent at tick 0, then denied, and invite 2 is sent at tick 600. At
        // tick 1200 invite 1's timer has fired, but invite 2 must still be pending. At tick 1800
        // invite 2 has expired.
        server.advance(600);
        Thread.sleep(10); // invites expire by the clock, which ticks don't move
        server.command(veli, "takım deny");
        server.command(ali, "takım invite Veli");
        server.advance(600);
        assertFalse(veli.messages().contains(msg("invite-expired")), "the first invite's timer ended the second");
        server.advance(600);
        assertGot(veli, "invite-expired");
        server.command(veli, "takım accept Kartal");
        assertGot(veli, "no-pending-invite");
    }

    @Test
    void inviteRefusals() throws Exception {
        // With a maximum of 2, the leader plus one member fills the team.
        start("max-team-size: 2");
        StandInPlayer ali = leader("Ali", "Kartal", "KRT");
        StandInPlayer veli = server.join("Veli");
        server.command(veli, "takım invite Ali");
        assertGot(veli, "no-team-message");
        server.command(ali, "takım invite Nobody");
        assertGot(ali, "player-not-found");
        leader("Can", "Sahin", "SHN");
        server.command(ali, "takım invite Can");
        assertGot(ali, "target-already-in-team", "{player}", "Can");
        server.command(ali, "takım invite Veli");
        server.command(ali, "takım invite Veli");
        assertGot(ali, "already-invited", "{player}", "Veli");
        // Veli's accept brings Kartal to 2 members, so inviting Emre is refused with {max} = 2.
        server.command(veli, "takım accept Kartal");
        server.join("Emre");
        server.command(ali, "takım invite Emre");
        assertGot(ali, "team-full", "{max}", "2");
    }

    @Test
    void acceptJoinsTheTeam() throws Exception {
        start();
        StandInPlayer ali = leader("Ali", "Kartal", "KRT");
        StandInPlayer veli = server.join("Veli");
        server.command(ali, "takım invite Veli");
        server.command(veli, "takım accept Kartal");
        assertGot(veli, "invite-accepted-self", "{team}", "Kartal");
        assertGot(ali, "invite-accepted", "{player}", "Veli");
        server.command(veli, "takım");
        assertEquals("Takım Menüsü", veli.menuTitle());
        // The count of 2 covers both the leader and Veli.
        assertEquals("Üyeler (2)", veli.menuItems().get(0));
    }

    @Test
    void denyDeclinesAndStartsCooldown() throws Exception {
        start();
        StandInPlayer ali = leader("Ali", "Kartal", "KRT");
        StandInPlayer veli = server.join("Veli");
        server.command(ali, "takım invite Veli");
        server.command(veli, "takım deny");
        assertGot(veli, "invite-declined-self");
        assertGot(ali, "invite-declined", "{player}", "Veli");
        server.command(veli, "takım accept Kartal");
        assertGot(veli, "no-pending-invite");
        // With the default config, a deny starts a cooldown on inviting that player again.
        // Contrast the test that sets it to 0.
        server.command(ali, "takım invite Veli");
        assertGotSeconds(ali, "invite-cooldown", "{player}", "Veli");
    }

    @Test
    void deleteDisbandsAfterConfirm() throws Exception {
        start();
        StandInPlayer ali = leader("Ali", "Kartal", "KRT");
        StandInPlayer veli = member(ali, "Veli", "Kartal");
        server.command(veli, "takım delete");
        assertGot(veli, "not-leader");
        server.command(ali, "takım delete");
        assertEquals("Onayla mı?", ali.menuTitle());
        // Slot 2 of the confirm menu confirms the delete. Every member is told, and the team is
        // gone for Veli too.
        server.click(ali, 2);
        assertGot(ali, "team-deleted");
        assertGot(veli, "team-deleted");
        assertTrue(veli.messages().contains("Kartal takımı Ali tarafından dağıtıldı."), veli.messages().toString());
        server.command(veli, "takım");
        assertGot(veli, "no-team-message");
        assertNull(veli.menuTitle());
    }

    @Test
    void tpTeleportsToTeammateAfterWarmup() throws Exception {
        start();
        StandInPlayer ali = leader("Ali", "Kartal", "KRT");
        StandInPlayer veli = member(ali, "Veli", "Kartal");
        // Moving Veli to the nether shows that the teleport crosses worlds.
        server.move(veli, "world_nether", 100, 70, -20);
        server.command(ali, "takım tp");
        assertEquals("Takım Işınlanma", ali.menuTitle());
        // The teleport menu lists teammates from slot 10.
        assertTrue(ali.menuItem(10).startsWith("Veli | Rol: Üye"), ali.menuItem(10));
        server.click(ali, 10);
        assertGot(ali, "tp-warmup-start", "{seconds}", "3", "{target}", "Veli");
        server.advance(40);
        server.command(ali, "takım tp");
        server.click(ali, 10);
        server.advance(59);
        assertEquals("world", ali.getLocation().getWorld().getName());
        server.advance(2);
        assertGot(ali, "tp-success", "{target}", "Veli");
        assertEquals(veli.getLocation().toString(), ali.getLocation().toString());
    }

    @Test
    void tpRefusals() throws Exception {
        start();
        StandInPlayer ali = leader("Ali", "Kartal", "KRT");
        server.command(ali, "takım tp");
        assertGot(ali, "tp-no-online-members");
        member(ali, "Veli", "Kartal");
        // A death with no killer starts the teleport death cooldown, and the menu stays closed.
        server.kill(null, ali);
        server.command(ali, "takım tp");
        assertGotSeconds(ali, "tp-death-cooldown");
        assertNull(ali.menuTitle());
        // asteam.tp.bypass skips the death cooldown.
        server.perm(ali, "asteam.tp.bypass");
        server.command(ali, "takım tp");
        assertEquals("Takım Işınlanma", ali.menuTitle());

        // start() replaces the server field, so the running server is stopped first. The new
        // config turns the module off.
        server.stop();
        start("modules:", "  team-teleport:", "    enabled: false");
        ali = server.join("Ali");
        server.command(ali, "takım tp");
        assertGot(ali, "tp-disabled");
    }

    @Test
    void settingsSetHomeAndToggleFriendlyFireAndBank() throws Exception {
        start();
        StandInPlayer ali = leader("Ali", "Kartal", "KRT");
        StandInPlayer veli = member(ali, "Veli", "Kartal");
        server.command(veli, "takım settings");
        assertGot(veli, "settings-not-leader");
        assertNull(veli.menuTitle());
        // Ali stands at 10, 64, 20 in "world" so that the home set in slot 11 can be checked after
        // the restart.
        server.move(ali, "world", 10, 64, 20);
        server.command(ali, "takım settings");
        assertEquals("Takım Ayarları", ali.menuTitle());
        server.click(ali, 11);
        assertGot(ali, "settings-home-set");
        server.click(ali, 13);
        assertGot(ali, "settings-ff-enabled");
        assertEquals("Dost Ateşi: Açık", ali.menuItems().get(13));
        server.click(ali, 15);
        assertGot(ali, "settings-bank-closed");

        // After the restart, slots 4, 20 and 24 of the main menu show friendly fire, the home and
        // the bank as they were saved.
        server = server.restart();
        ali = server.join("Ali");
        server.command(ali, "takım");
        assertTrue(ali.menuItem(4).contains("Dost Ateşi: Açık"), ali.menuItem(4));
        assertTrue(ali.menuItem(20).contains("Konum: world 10, 64, 20"), ali.menuItem(20));
        assertTrue(ali.menuItem(24).contains("Durum: Kapalı"), ali.menuItem(24));
    }

    @Test
    void tabCompletesSubcommandsPlayersAndTeams() throws Exception {
        start();
        StandInPlayer ali = leader("Ali", "Kartal", "KRT");
        server.join("Veli");
        StandInPlayer admin = server.join("Admin", true);
        // Subcommands are completed in alphabetical order.
        assertEquals(List.of("accept", "create", "delete", "deny", "invite", "settings", "tp"), server.tab(ali, "takım "));
        assertEquals(List.of("Veli"), server.tab(ali, "takım invite V"));
        assertEquals(List.of("delete", "openvault", "reload", "spy"), server.tab(admin, "asteam "));
        // The lower-case "k" matches Kartal, which comes back in its stored case.
        assertEquals(List.of("Kartal"), server.tab(admin, "asteam openvault k"));
    }
}
