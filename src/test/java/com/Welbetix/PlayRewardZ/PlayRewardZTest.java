/*
 * Exercises the plug-in end to end: each test builds a Server over a fresh JUnit temporary folder,
 * loads the plug-in from the test class path, feeds it console lines, and checks both the printed
 * lines and the YAML files written under plugins/PlayRewardZ. start() must run before run(). A
 * second start() in one test builds a new Server on the same folder, so it reads back what the
 * earlier one saved when stop() disabled the plug-in. Playtime is moved forward with tick lines.
 * Player entries in playerdata.yml are found by the same name-based UUID the server gives on join.
 */
package com.Welbetix.PlayRewardZ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the stand-in server, which loads the plug-in by its plugin.yml from the built classes.
 * 1200 ticks are one minute.
 */
class PlayRewardZTest {
    /**
     * A new empty folder for each test, so no test sees files written by another.
     */
    @TempDir
    File folder;
    /**
     * Set by start() and null before it, so every helper that runs lines needs start() first.
     */
    private Server server;

    /**
     * The Server constructor also points the static Bukkit methods at this newest instance, which
     * matters when a test restarts.
     */
    private void start() throws Exception {
        server = new Server(folder);
        server.loadPlugin(getClass().getClassLoader());
    }

    // Runs console lines and returns what they printed, a line each.
    private String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            // Server.run returns only the lines printed during that one line, so the joined text
            // holds each line's output in order.
            server.run(line).forEach(printed -> out.append(printed).append('\n'));
        }
        return out.toString();
    }

    private static void assertHas(String out, String... texts) {
        for (String text : texts) {
            // Substring checks, so an expected text may be a prefix such as "0h 1m" that leaves
            // the seconds open.
            assertTrue(out.contains(text), "missing \"" + text + "\" in:\n" + out);
        }
    }

    private YamlConfiguration file(String name) {
        // Reads from disk on each call, so it sees only what has been saved; a file not yet
        // written gives an empty configuration and so the getters' defaults.
        return YamlConfiguration.loadConfiguration(new File(folder, "plugins/PlayRewardZ/" + name));
    }

    private static String player(String name) {
        // Builds the key the way Server.join makes the UUID, from "OfflinePlayer:" plus the exact
        // name, so "Steve" and "steve" give different keys.
        return "players." + UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // Creates the 2 hour milestone and adds each item to it, held by a new operator.
    private void milestoneWith(String... items) {
        run("milestone create 2");
        for (int i = 0; i < items.length; i++) {
            // Each item gets its own fresh operator P0, P1 and so on, whose inventory holds only
            // that item when the add runs; the console has no hand to take an item from.
            run("op P" + i, "join P" + i, "give P" + i + " " + items[i], "as P" + i + " milestone item add 2");
        }
    }

    @Test
    void startWritesDefaultFilesRegistersCommandsAndStopSaves() throws Exception {
        start();
        for (String name : List.of("config.yml", "playerdata.yml", "milestones.yml")) {
            assertTrue(new File(folder, "plugins/PlayRewardZ/" + name).isFile(), name);
        }
        assertHas(run("join Steve", "as Steve playtime", "milestone list", "tick 1200"),
                "You have played for", "No milestones have been created yet.");
        server.stop();
        // 1200 ticks are 60000 ms; the one-second tolerance leaves room for time added when stop
        // disables the plug-in.
        assertEquals(60000, file("playerdata.yml").getLong(player("Steve") + ".playtime", 0), 1000);
    }

    @Test
    void trackingCreditsOnlinePlayersAndAutosaves() throws Exception {
        start();
        run("join Steve", "tick 12000");
        // 12000 ticks are 10 minutes, 600000 ms, matched exactly because the file holds what the
        // autosave wrote, with no stop in between.
        assertEquals(600000, file("playerdata.yml").getLong(player("Steve") + ".playtime", 0));
        assertEquals("Steve", file("playerdata.yml").getString(player("Steve") + ".lastUsername"));
        run("quit Steve", "tick 12000");
        // After the quit, a further 10 minutes add nothing, so the saved value stays near 600000.
        assertEquals(600000, file("playerdata.yml").getLong(player("Steve") + ".playtime", 0), 1000);
    }

    @Test
    void milestoneRewardIsGivenOnce() throws Exception {
        start();
        // Steve is made an operator so he may create the 1 hour milestone, and the 5 diamonds he
        // holds become its reward.
        run("op Steve", "join Steve", "give Steve DIAMOND 5", "as Steve milestone create 1", "as Steve milestone item add 1");
        // 72000 ticks are 60 minutes; the reward adds another 5 diamonds, so slot 0 shows 10.
        assertHas(run("tick 72000", "inv Steve"),
                "[Steve] [PlayRewardZ] Congratulations! You've reached the 1h playtime milestone!\n",
                "[Steve] plays sound ENTITY_PLAYER_LEVELUP\n", "slot 0: DIAMOND x10\n");
        assertFalse(run("tick 1200").contains("Congratulations"));
        server.stop();
        // The claim is saved as the milestone's hour count, 1.
        assertEquals(List.of(1), file("playerdata.yml").getIntegerList(player("Steve") + ".claimed-milestones"));
        start();
        // After a restart the saved claim still keeps the reward from being given again.
        assertFalse(run("join Steve", "tick 1200").contains("Congratulations"));
    }

    @Test
    void ignoreAfkTimeCreditsOnlyMovedPlayers() throws Exception {
        new File(folder, "plugins/PlayRewardZ").mkdirs();
        // Written before start so the plug-in reads this setting when it is enabled.
        Files.writeString(new File(folder, "plugins/PlayRewardZ/config.yml").toPath(), "ignore-afk-time: true\n");
        start();
        // 6000 ticks, 5 minutes, without moving count as nothing.
        assertHas(run("join Steve", "tick 6000", "playtime Steve"), "Steve has played for 0h 0m");
        // Teleporting away from the starting point 0 64 0 counts as movement, and the next 1200
        // ticks add one minute.
        assertHas(run("tp Steve 1 64 0", "tick 1200", "playtime Steve"), "Steve has played for 0h 1m");
    }

    @Test
    void playtimeShowsOwnTime() throws Exception {
        start();
        assertHas(run("join Steve", "tick 2400", "as Steve playtime"), "[Steve] [PlayRewardZ] You have played for 0h 2m 0s.\n");
    }

    @Test
    void playtimeShowsOnlineAndOfflinePlayers() throws Exception {
        start();
        // The autosave at 10 minutes stores Steve's name; the offline answer is the in-memory 15 minutes.
        run("op Alex", "join Alex", "join Steve", "tick 12000", "tick 6000", "quit Steve");
        // The lookup ignores case: STEVE finds Steve, and the answer uses the stored spelling.
        assertHas(run("as Alex playtime STEVE"), "[Alex] [PlayRewardZ] Steve has played for 0h 15m 0s. (Offline)\n");
        // An online player is shown without the Offline mark; bob finds Bob because the server
        // keys players by lower-case name.
        assertHas(run("join Bob", "tick 1200", "as Alex playtime bob"), "[Alex] [PlayRewardZ] Bob has played for 0h 1m 0s.\n");
    }

    @Test
    void milestoneHelpShowsWhatTheSenderMayUse() throws Exception {
        start();
        String player = run("join Steve", "as Steve milestone");
        assertHas(player, "/milestone list");
        // A non-operator sees the list entry but not the editing commands.
        assertFalse(player.contains("/milestone create"), player);
        // An unknown subcommand from the console, which holds every permission, brings up the full
        // help.
        assertHas(run("milestone what"), "/milestone create <hours>", "/milestone item add <hours>",
                "/milestone item remove <hours> <index>", "/milestone delete <hours>");
    }

    @Test
    void milestoneListIsAscendingWithDetailsForThePermitted() throws Exception {
        start();
        // Created before the 2 hour milestone, so the ascending order in the list comes from
        // sorting, not from creation order.
        run("milestone create 5");
        milestoneWith("DIAMOND 3 Shiny Gem", "DIAMOND_SWORD");
        assertEquals("[Steve] ===== PlayRewardZ Milestones =====\n[Steve] • 2 hours - 2 rewards\n[Steve] • 5 hours - 0 rewards\n",
                run("join Steve", "as Steve milestone list").replaceFirst("Steve joined the game\n", ""));
        // Items are numbered from 1 and named by their display name, or by the material in title
        // case when none is set.
        assertHas(run("milestone list"), "• 2 hours - 2 rewards\n  1. Shiny Gem x3\n  2. Diamond Sword x1\n• 5 hours - 0 rewards\n");
    }

    @Test
    void milestoneCreateSaves() throws Exception {
        start();
        assertHas(run("milestone create 3"), "Created new milestone for 3 hours of playtime.");
        // The first milestone is saved under the key 0.
        assertEquals(3, file("milestones.yml").getInt("milestones.0.hours"));
    }

    @Test
    void milestoneItemAddSavesTheItemInHand() throws Exception {
        start();
        assertHas(run("op Steve", "join Steve", "give Steve DIAMOND 3 Shiny Gem", "milestone create 2", "as Steve milestone item add 2"),
                "[Steve] Added Shiny Gem x3 to the 2 hour milestone.");
        assertEquals(1, file("milestones.yml").getStringList("milestones.0.rewards").size());
    }

    @Test
    void milestoneItemRemoveTakesTheNumberedItem() throws Exception {
        start();
        milestoneWith("DIAMOND 3 Shiny Gem", "DIAMOND_SWORD");
        // Indices count from 1, so 1 removes the Shiny Gem, the first item added, and the sword
        // moves up to number 1.
        assertHas(run("milestone item remove 2 1"), "Removed Shiny Gem from the 2 hour milestone.");
        assertHas(run("milestone list"), "• 2 hours - 1 rewards\n  1. Diamond Sword x1\n");
        assertEquals(1, file("milestones.yml").getStringList("milestones.0.rewards").size());
    }

    @Test
    void milestoneDeleteSaves() throws Exception {
        start();
        run("milestone create 2", "milestone create 5");
        assertHas(run("milestone delete 2"), "Deleted the 2 hour milestone.");
        // With the 2 hour milestone gone, the 5 hour one is written at key 0 and key 1 no longer
        // exists.
        assertEquals(5, file("milestones.yml").getInt("milestones.0.hours"));
        assertFalse(file("milestones.yml").contains("milestones.1"));
    }

    @Test
    void restartLoadsMilestonesAndPlaytimes() throws Exception {
        start();
        milestoneWith("DIAMOND 3 Shiny Gem");
        // P0 joined inside milestoneWith, so this minute is credited to P0.
        run("tick 1200");
        server.stop();
        start();
        assertHas(run("milestone list"), "  1. Shiny Gem x3\n");
        // After the restart P0 is not online, so the answer is marked Offline; the name comes from
        // the server's usercache.yml.
        assertHas(run("playtime P0"), "P0 has played for 0h 1m 0s. (Offline)");
    }

    @Test
    void permissionsAreRefusedAndOwnTimeShownInstead() throws Exception {
        start();
        // Steve is not an operator: each editing command is refused, and asking for Alex's time
        // gives his own time instead.
        assertHas(run("join Steve", "join Alex", "tick 1200", "as Steve milestone create 2", "as Steve milestone item add 2",
                        "as Steve milestone delete 2", "as Steve playtime Alex"),
                "[Steve] You don't have permission to create milestones.", "[Steve] You don't have permission to edit milestones.",
                "[Steve] You don't have permission to delete milestones.", "[Steve] [PlayRewardZ] You have played for 0h 1m");
    }

    @Test
    void badArgumentsAreAnswered() throws Exception {
        start();
        run("op Steve", "join Steve");
        // The cases share state and run in order: the second create 2 hits the duplicate, the
        // stone is given before the add to 9 so the hand check passes and the missing milestone is
        // reported, and once Stone is the only reward of the 2 hour milestone the indices 0 and 2
        // are out of range.
        String[][] cases = {
            {"milestone create", "Usage: /milestone create <hours>"},
            {"milestone item add", "Usage: /milestone item <add|remove> <hours> [item-index]"},
            {"milestone item remove 2", "Usage: /milestone item remove <hours> <item-index>"},
            {"milestone delete", "Usage: /milestone delete <hours>"},
            {"milestone create x", "Hours must be a valid number."},
            {"milestone item add x", "Hours must be a valid number."},
            {"milestone delete x", "Hours must be a valid number."},
            {"milestone item remove 2 x", "Item index must be a valid number."},
            {"milestone item drop 2", "Unknown action: drop"},
            {"milestone create 0", "Hours must be a positive number."},
            {"milestone create 2", "Created new milestone"},
            {"milestone create 2", "A milestone for 2 hours already exists."},
            {"as Steve milestone item add 2", "[Steve] You must hold an item in your main hand to add it as a reward."},
            {"milestone item add 2", "Only players can add items to milestones."},
            {"give Steve STONE", "Gave"},
            {"as Steve milestone item add 9", "[Steve] No milestone found for 9 hours. Create it first with /milestone create 9"},
            {"milestone item remove 9 1", "No milestone found for 9 hours."},
            {"milestone delete 9", "No milestone found for 9 hours."},
            {"as Steve milestone item add 2", "Added Stone x1"},
            {"milestone item remove 2 0", "Invalid item index."},
            {"milestone item remove 2 2", "Invalid item index."},
            {"playtime", "Only players can check their own playtime. Please specify a player name."},
            {"playtime Nobody", "Player not found: Nobody"},
        };
        for (String[] c : cases) {
            assertHas(run(c[0]), c[1]);
        }
    }

    @Test
    void fullInventoryDropsTheRest() throws Exception {
        start();
        milestoneWith("DIAMOND 5");
        // 2304 stones are 36 stacks of 64, and 144000 ticks are 120 minutes, the 2 hour mark; the
        // diamonds that find no room are dropped where Steve stands.
        assertHas(run("join Steve", "give Steve STONE 2304", "tick 144000"), "Dropped DIAMOND x5 at",
                "[Steve] [PlayRewardZ] Your inventory is full! Some items were dropped at your feet.");
    }
}
