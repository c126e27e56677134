/*
 * Tracks how long each player is online, keeps running totals in milliseconds, and gives item
 * rewards when a player's whole hours reach a configured milestone. Join and quit events open and
 * close a session in onlinePlayers. A repeating one-minute task credits 60 000 ms to
 * totalPlaytimes, moves each session start forward and then checks milestones, so quit, shutdown
 * and /playtime add only the part of a minute since the last tick. Player totals, last usernames
 * and claimed milestone hours live in playerdata.yml, while milestones and their Base64-serialized
 * reward items live in milestones.yml. The /milestone command edits milestoneList in memory and
 * writes milestones.yml after each change, while player data is written on a timer and on disable.
 */
package com.Welbetix.PlayRewardZ;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * The class is both the plug-in entry point and its own event listener; registering itself in
 * onEnable is what makes the join and quit handlers below fire.
 */
public class PlayRewardZ extends JavaPlugin implements Listener {

    /**
     * Both files sit in the plug-in data folder and are set in setupFiles; every later save writes
     * back to these same paths.
     */
    private File playerDataFile;
    private File milestonesFile;
    /**
     * In-memory YAML trees loaded from those files; edits such as claimed milestones reach disk
     * only when the matching save method runs.
     */
    private FileConfiguration playerData;
    private FileConfiguration milestones;

    /**
     * Maps each tracked online player to the start of the time not yet credited: the join time at
     * first, then the time of the latest tracker tick. An entry exists only between join and quit.
     */
    private Map<UUID, Long> onlinePlayers = new ConcurrentHashMap<>();
    /**
     * Total credited playtime per player in milliseconds, loaded from playerdata.yml and kept for
     * offline players too, so /playtime can report them.
     */
    private Map<UUID, Long> totalPlaytimes = new ConcurrentHashMap<>();
    /**
     * Kept sorted by ascending hours after loading and after each creation, so listings and
     * milestone checks walk it from smallest to largest.
     */
    private List<Milestone> milestoneList = new ArrayList<>();
    /**
     * Each player's location at the previous tracker tick, or at the join, for the AFK check.
     */
    private Map<UUID, Location> lastLocations = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);

        // Create and load configuration files
        saveDefaultConfig();
        // The files must be loaded before the load methods below, which read playerData and
        // milestones and would otherwise meet null.
        setupFiles();

        // Load milestones and player data
        loadMilestones();
        // Totals must be in memory before the join handling below, since onPlayerJoin seeds a zero
        // total only when no stored one exists.
        loadPlayerData();

        // Initialize command executors
        registerCommands();

        // Players already online when the plug-in is enabled (a reload) get no join event, so
        // their tracking starts here
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The event is built with a null join message; onPlayerJoin reads only the player, so
            // the message is never used.
            onPlayerJoin(new PlayerJoinEvent(player, null));
        }

        // Start the tracker task
        startPlaytimeTracker();

        getLogger().info(ChatColor.GREEN + "PlayRewardZ has been enabled!");
    }

    /**
     * Before writing, each online player's unticked remainder since the last tracker tick is
     * credited, so up to a minute of play per player is not dropped at shutdown.
     */
    @Override
    public void onDisable() {
        // Save all player playtimes before shutdown
        saveAllPlaytimes();

        getLogger().info(ChatColor.RED + "PlayRewardZ has been disabled!");
    }

    /**
     * saveResource copies the bundled default file out of the plug-in jar only when it doesn't
     * exist yet, and false means an existing file is never overwritten, so edits made by hand are
     * kept. Both files are then parsed.
     */
    private void setupFiles() {
        playerDataFile = new File(getDataFolder(), "playerdata.yml");
        milestonesFile = new File(getDataFolder(), "milestones.yml");

        if (!playerDataFile.exists()) {
            playerDataFile.getParentFile().mkdirs();
            saveResource("playerdata.yml", false);
        }

        if (!milestonesFile.exists()) {
            milestonesFile.getParentFile().mkdirs();
            saveResource("milestones.yml", false);
        }

        // loadConfiguration logs a read or parse error and returns an empty configuration rather
        // than throwing, so later lookups just find nothing.
        playerData = YamlConfiguration.loadConfiguration(playerDataFile);
        milestones = YamlConfiguration.loadConfiguration(milestonesFile);
    }

    /**
     * Writes every known total under players.<uuid>, not just those of online players. Other
     * entries set elsewhere in playerData, such as claimed-milestones, are saved along with them
     * because the whole tree is written.
     */
    private void savePlayerData() {
        for (Map.Entry<UUID, Long> entry : totalPlaytimes.entrySet()) {
            playerData.set("players." + entry.getKey().toString() + ".playtime", entry.getValue());
            // The current name is stored so the offline lookup in /playtime can find a UUID from a
            // name.
            playerData.set("players." + entry.getKey().toString() + ".lastUsername",
                    Bukkit.getOfflinePlayer(entry.getKey()).getName());
        }

        try {
            // A failed write is only logged; the totals remain in memory and the next timed save
            // tries again.
            playerData.save(playerDataFile);
        } catch (IOException e) {
            getLogger().severe("Could not save player data file!");
            e.printStackTrace();
        }
    }

    /**
     * Each child key of players must be a UUID string; a bad key draws a warning and is skipped.
     */
    private void loadPlayerData() {
        if (playerData.contains("players")) {
            ConfigurationSection playersSection = playerData.getConfigurationSection("players");
            // getConfigurationSection gives null when players exists but is not a section, which
            // is checked here.
            if (playersSection != null) {
                for (String uuidString : playersSection.getKeys(false)) {
                    try {
                        UUID uuid = UUID.fromString(uuidString);
                        // The default of 0 covers an entry with no playtime, for example one that
                        // holds only claimed milestones.
                        long playtime = playerData.getLong("players." + uuidString + ".playtime", 0);
                        totalPlaytimes.put(uuid, playtime);
                    } catch (IllegalArgumentException e) {
                        getLogger().warning("Invalid UUID found in player data: " + uuidString);
                    }
                }
            }
        }
    }

    // Serializes an ItemStack to a Base64 string
    private String serializeItemStack(ItemStack item) {
        // The item goes through Bukkit's object stream, which carries its full data including
        // meta, and the bytes become a Base64 string so they fit in a YAML string list. A null
        // return signals failure, and callers drop that item.
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream);
            dataOutput.writeObject(item);
            // Closing flushes the object stream, so the byte array holds the complete object
            // before it is encoded.
            dataOutput.close();
            return Base64.getEncoder().encodeToString(outputStream.toByteArray());
        } catch (Exception e) {
            getLogger().severe("Error serializing ItemStack: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    // Deserializes an ItemStack from a Base64 string
    private ItemStack deserializeItemStack(String data) {
        try {
            // This reverses serializeItemStack: Base64 text back to bytes, then one object read
            // from Bukkit's stream. Invalid Base64, a broken stream or an object that is not an
            // ItemStack all end in the catch with a null.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.getDecoder().decode(data));
            BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream);
            ItemStack item = (ItemStack) dataInput.readObject();
            dataInput.close();
            return item;
        } catch (Exception e) {
            getLogger().severe("Error deserializing ItemStack: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Rebuilds the whole milestones section from milestoneList and then writes the file, so the
     * file mirrors the list in memory.
     */
    private void saveMilestones() {
        // Clear existing milestones
        milestones.set("milestones", null);

        // Save each milestone
        for (int i = 0; i < milestoneList.size(); i++) {
            Milestone milestone = milestoneList.get(i);
            // The keys are list positions 0, 1, 2 and so on. Because the section was cleared
            // above, deleted or re-sorted milestones leave no stale keys behind.
            String path = "milestones." + i;

            milestones.set(path + ".hours", milestone.getHours());

            // Create a list to hold our serialized items
            List<String> serializedItems = new ArrayList<>();

            // Serialize each reward item
            for (ItemStack item : milestone.getRewards()) {
                String serialized = serializeItemStack(item);
                // Items that fail to serialize are left out, so the saved list can be shorter than
                // the reward list held in memory.
                if (serialized != null) {
                    serializedItems.add(serialized);
                }
            }

            // Store the list of serialized items
            milestones.set(path + ".rewards", serializedItems);
        }

        try {
            // On failure the file keeps its old content, while milestoneList already holds the
            // change.
            milestones.save(milestonesFile);
        } catch (IOException e) {
            getLogger().severe("Could not save milestones file!");
            e.printStackTrace();
        }
    }

    /**
     * Reads every child of the milestones section whatever its key name. A missing hours value
     * reads as 0 and unreadable rewards are skipped, so a milestone can load with fewer items than
     * were saved.
     */
    private void loadMilestones() {
        // Clearing first stops a second load from appending duplicates.
        milestoneList.clear();

        if (milestones.contains("milestones")) {
            ConfigurationSection milestonesSection = milestones.getConfigurationSection("milestones");
            if (milestonesSection != null) {
                for (String key : milestonesSection.getKeys(false)) {
                    String path = "milestones." + key;
                    int hours = milestones.getInt(path + ".hours");

                    List<ItemStack> rewards = new ArrayList<>();
                    // getStringList yields an empty list when the path is missing, which gives a
                    // milestone with no rewards.
                    List<String> serializedItems = milestones.getStringList(path + ".rewards");

                    // Deserialize each item
                    for (String serialized : serializedItems) {
                        ItemStack item = deserializeItemStack(serialized);
                        if (item != null) {
                            rewards.add(item);
                        }
                    }

                    milestoneList.add(new Milestone(hours, rewards));
                }
            }
        }

        // Sort milestones by hour requirement
        milestoneList.sort(Comparator.comparingInt(Milestone::getHours));
    }

    /**
     * Each name must be declared in plugin.yml; otherwise getCommand returns null and setExecutor
     * throws.
     */
    private void registerCommands() {
        getCommand("playtime").setExecutor(new PlaytimeCommand());
        getCommand("milestone").setExecutor(new MilestoneCommand());
    }

    /**
     * Starts two repeating tasks on the main server thread: the one-minute playtime tracker and
     * the periodic auto-save.
     */
    private void startPlaytimeTracker() {
        // Check playtime every minute
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // Update total playtimes for online players
            for (UUID uuid : onlinePlayers.keySet()) {
                // The minute is credited here, so the session start moves forward to avoid counting it again
                onlinePlayers.put(uuid, System.currentTimeMillis());

                // Looking a player up by UUID finds only a player who is online now.
                Player player = Bukkit.getPlayer(uuid);
                // player can be null if the UUID is no longer online; isPlayerAFK then answers false.
                if (getConfig().getBoolean("ignore-afk-time", false) && isPlayerAFK(player)) {
                    // An AFK player's minute is dropped for good: the session start has already
                    // moved forward, so that minute is never credited later either.
                    continue; // Skip AFK players if configured to ignore AFK time
                }

                // The credit is a fixed 60 000 ms per tick, not the measured time since the last
                // tick. Example: after 120 credited ticks a player who started at 0 has 7 200 000
                // ms, which is exactly 2 hours.
                long currentTotal = totalPlaytimes.getOrDefault(uuid, 0L);
                totalPlaytimes.put(uuid, currentTotal + 60000); // Add 1 minute (60000ms)

                // Check for milestone completion
                checkMilestones(player);
            }
        }, 1200L, 1200L); // Run every minute (1200 ticks)

        // Auto-save player data periodically
        int saveInterval = getConfig().getInt("save-interval-minutes", 10);
        // The delay and period are in ticks, 1200 per minute, so the default of 10 gives 12 000
        // ticks between writes. Unlike the save on disable, this writes only what the tracker has
        // credited, without each session's uncredited remainder.
        Bukkit.getScheduler().runTaskTimer(this, this::savePlayerData, 1200L * saveInterval, 1200L * saveInterval);
    }

    /**
     * Reads the location and stores it as the new reference in one step, since put returns the
     * previous value. The tracker calls this only when ignore-afk-time is on, so with that setting
     * off the stored locations stay at their join values. A first call with no stored location
     * compares against null and answers false.
     */
    private boolean isPlayerAFK(Player player) {
        // AFK means the location (position and facing) has not changed since the previous tick
        if (player == null) return false;
        Location current = player.getLocation();
        return current.equals(lastLocations.put(player.getUniqueId(), current));
    }

    /**
     * Adds each online player's time since the join or last tick to the total, then writes the
     * file. The entries stay in onlinePlayers; only the totals change.
     */
    private void saveAllPlaytimes() {
        for (UUID uuid : onlinePlayers.keySet()) {
            long joinTime = onlinePlayers.get(uuid);
            long currentTime = System.currentTimeMillis();
            long sessionTime = currentTime - joinTime;

            long currentTotal = totalPlaytimes.getOrDefault(uuid, 0L);
            totalPlaytimes.put(uuid, currentTotal + sessionTime);
        }

        savePlayerData();
    }

    /**
     * Rewards every milestone whose hours the player's whole hours have reached and that is not in
     * the player's claimed-milestones list. Hours are floored: 7 199 999 ms / 3 600 000 gives 1,
     * so a 2-hour milestone waits for a later tick. Example: at 5 hours, with milestones 1, 3 and
     * 10 and with 1 already claimed, only 3 is granted and added to the list.
     */
    private void checkMilestones(Player player) {
        if (player == null || !player.isOnline()) return;

        UUID uuid = player.getUniqueId();
        long playtimeMillis = totalPlaytimes.getOrDefault(uuid, 0L);
        long playtimeHours = playtimeMillis / 3600000;

        for (Milestone milestone : milestoneList) {
            // Check if milestone is already reached and claimed
            if (playerData.contains("players." + uuid + ".claimed-milestones") &&
                    playerData.getList("players." + uuid + ".claimed-milestones").contains(milestone.getHours())) {
                continue;
            }

            // Check if player has reached this milestone
            if (playtimeHours >= milestone.getHours()) {
                // Give rewards
                giveRewards(player, milestone);

                // Mark milestone as claimed
                List<Integer> claimedMilestones = playerData.getIntegerList("players." + uuid + ".claimed-milestones");
                // The claim is made in playerData in memory and reaches disk with the next
                // savePlayerData. Storing the hours number rather than a list index lets the claim
                // follow the milestone through re-sorting and the deletion of other milestones.
                claimedMilestones.add(milestone.getHours());
                // The list is set back explicitly so the stored path holds the extended list.
                playerData.set("players." + uuid + ".claimed-milestones", claimedMilestones);

                // Send notification
                String message = ChatColor.translateAlternateColorCodes('&',
                        getConfig().getString("messages.milestone-reached",
                                "&a[PlayRewardZ] &fCongratulations! You've reached the &e{hours}h &fplaytime milestone!")
                                .replace("{hours}", String.valueOf(milestone.getHours())));

                // The {hours} placeholder is filled before the & codes are translated, because
                // replace runs on the raw config string inside the translate call.
                player.sendMessage(message);

                // Play sound if configured
                if (getConfig().getBoolean("sounds.milestone-reached.enabled", true)) {
                    try {
                        // The name is looked up in the Sound enum. A name that is not there is
                        // caught and only logged.
                        player.playSound(player.getLocation(),
                                Sound.valueOf(getConfig().getString("sounds.milestone-reached.sound", "ENTITY_PLAYER_LEVELUP")),
                                1.0f, 1.0f);
                    } catch (Exception e) {
                        getLogger().warning("Invalid sound specified in config for milestone-reached!");
                    }
                }
            }
        }
    }

    /**
     * Each reward is cloned, so the stored milestone items are never handed out themselves and
     * stay unchanged for the next player.
     */
    private void giveRewards(Player player, Milestone milestone) {
        for (ItemStack reward : milestone.getRewards()) {
            // Clone the item to ensure we don't affect the original
            ItemStack rewardCopy = reward.clone();

            // Add the item; whatever doesn't fit is returned
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(rewardCopy);

            // Drop items that didn't fit
            if (!leftover.isEmpty()) {
                // addItem returns the leftovers keyed by argument index; all of them are dropped
                // at the player's position.
                for (ItemStack item : leftover.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), item);
                }

                // This message is sent once for each reward that overflowed, so several rewards
                // that don't fit give several messages.
                player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        getConfig().getString("messages.inventory-full",
                                "&a[PlayRewardZ] &cYour inventory is full! Some items were dropped at your feet.")));
            }
        }
    }

    // EVENT HANDLERS

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Called by the server for real joins and by onEnable for players already online; the
        // player is the only value read from the event.
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Store join time
        onlinePlayers.put(uuid, System.currentTimeMillis());
        // Seeds the AFK reference, so the first AFK check compares against the join position.
        lastLocations.put(uuid, player.getLocation());

        // Ensure player is in the totalPlaytimes map
        if (!totalPlaytimes.containsKey(uuid)) {
            // A new player gets an explicit 0, so they appear in the next save even before a
            // minute is credited.
            totalPlaytimes.put(uuid, 0L);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Only the time since the last tick is added here, because whole minutes were already
        // credited by the tracker. A player who is not in onlinePlayers has nothing uncredited and
        // is left alone.
        if (onlinePlayers.containsKey(uuid)) {
            long joinTime = onlinePlayers.get(uuid);
            long quitTime = System.currentTimeMillis();
            long sessionTime = quitTime - joinTime;

            // Update total playtime
            long currentTotal = totalPlaytimes.getOrDefault(uuid, 0L);
            totalPlaytimes.put(uuid, currentTotal + sessionTime);

            // Removing the entry ends tracking, so the tracker stops crediting this UUID.
            onlinePlayers.remove(uuid);
        }
    }

    // COMMAND EXECUTORS

    private class PlaytimeCommand implements CommandExecutor {
        /**
         * Picks a target and reports their total plus the time since their last tick. With a name
         * and the others permission, an online player is looked up first and then the stored
         * usernames. Without that permission any name argument is ignored and the sender becomes
         * the target, which a console cannot be.
         */
        @Override
        public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
            // A console that gives no name is turned away here, before any lookup.
            if (!(sender instanceof Player) && args.length == 0) {
                sender.sendMessage(ChatColor.RED + "Only players can check their own playtime. Please specify a player name.");
                return true;
            }

            // Default to the sender if no target specified
            Player target;
            if (args.length > 0 && sender.hasPermission("playrewardz.playtime.others")) {
                // Check permission and target player
                target = Bukkit.getPlayer(args[0]);
                if (target == null) {
                    // Try to find by offline player names
                    UUID offlineUUID = null;
                    String offlineName = null;

                    // The offline lookup scans stored lastUsername values without regard to case
                    // and uses the first match. It reports the in-memory total for that UUID.
                    ConfigurationSection playersSection = playerData.getConfigurationSection("players");
                    if (playersSection != null) {
                        for (String uuidStr : playersSection.getKeys(false)) {
                            // Names come from the last save, so a player who was renamed since
                            // then is found only by the stored name.
                            String name = playerData.getString("players." + uuidStr + ".lastUsername");
                            if (name != null && name.equalsIgnoreCase(args[0])) {
                                offlineUUID = UUID.fromString(uuidStr);
                                offlineName = name;
                                break;
                            }
                        }
                    }

                    if (offlineUUID != null) {
                        // An offline player has no session, so only the stored total is shown.
                        long playtimeMillis = totalPlaytimes.getOrDefault(offlineUUID, 0L);
                        sendPlaytimeMessage(sender, offlineName, playtimeMillis, true);
                        return true;
                    }

                    sender.sendMessage(ChatColor.RED + "Player not found: " + args[0]);
                    return true;
                }
            } else {
                if (!(sender instanceof Player)) {
                    sender.sendMessage(ChatColor.RED + "Console must specify a player name.");
                    return true;
                }
                target = (Player) sender;
            }

            // Get current playtime including current session
            UUID uuid = target.getUniqueId();
            long storedTime = totalPlaytimes.getOrDefault(uuid, 0L);

            // Add current session time if the player is online
            if (onlinePlayers.containsKey(uuid)) {
                // Adds the uncredited time since the join or last tick, the same amount a quit
                // would add, so the figure matches what will be stored.
                long joinTime = onlinePlayers.get(uuid);
                long currentTime = System.currentTimeMillis();
                long sessionTime = currentTime - joinTime;
                storedTime += sessionTime;
            }

            sendPlaytimeMessage(sender, target.getName(), storedTime, false);
            return true;
        }

        /**
         * Splits milliseconds into whole hours, minutes and seconds and drops the leftover
         * milliseconds. Example: 3 725 400 ms is 3 725 s, which gives 1h, then (3 725 % 3 600) /
         * 60 = 2m, then 3 725 % 60 = 5s.
         */
        private void sendPlaytimeMessage(CommandSender sender, String playerName, long playtimeMillis, boolean isOffline) {
            // Convert milliseconds to hours, minutes, and seconds
            long totalSeconds = playtimeMillis / 1000;
            long hours = totalSeconds / 3600;
            long minutes = (totalSeconds % 3600) / 60;
            long seconds = totalSeconds % 60;

            String message;
            // The self message is used only when the sender's name exactly matches the target name
            // and the target is online; every other case gets the message about another player.
            if (sender.getName().equals(playerName) && !isOffline) {
                // Message for viewing own playtime
                message = ChatColor.translateAlternateColorCodes('&',
                        getConfig().getString("messages.playtime-self",
                                "&a[PlayRewardZ] &fYou have played for &e{hours}h {minutes}m {seconds}s&f."));
            } else {
                // Message for viewing others' playtime
                message = ChatColor.translateAlternateColorCodes('&',
                        getConfig().getString("messages.playtime-other",
                                "&a[PlayRewardZ] &f{player} has played for &e{hours}h {minutes}m {seconds}s&f.")
                                + (isOffline ? " &7(Offline)" : ""));
            }

            // The Offline suffix was appended before translation, so its &7 also became a colour.
            // Placeholders missing from a custom message are simply not filled.
            message = message
                    .replace("{player}", playerName)
                    .replace("{hours}", String.valueOf(hours))
                    .replace("{minutes}", String.valueOf(minutes))
                    .replace("{seconds}", String.valueOf(seconds));

            sender.sendMessage(message);
        }
    }

    private class MilestoneCommand implements CommandExecutor {
        /**
         * Dispatches on the first argument without regard to case, and no argument or an unknown
         * one shows help. list needs no permission, while create, item and delete each check their
         * own permission before reading arguments. Number parse errors are reported to the sender
         * rather than thrown.
         */
        @Override
        public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
            if (args.length == 0) {
                showMilestoneHelp(sender);
                return true;
            }

            String subCommand = args[0].toLowerCase();

            switch (subCommand) {
                case "list":
                    listMilestones(sender);
                    break;
                case "create":
                    if (!sender.hasPermission("playrewardz.milestone.create")) {
                        sender.sendMessage(ChatColor.RED + "You don't have permission to create milestones.");
                        return true;
                    }
                    if (args.length < 2) {
                        sender.sendMessage(ChatColor.RED + "Usage: /milestone create <hours>");
                        return true;
                    }
                    try {
                        int hours = Integer.parseInt(args[1]);
                        // Only creation rejects zero or negative hours; item and delete just look
                        // up whatever number is given and report when none matches.
                        if (hours <= 0) {
                            sender.sendMessage(ChatColor.RED + "Hours must be a positive number.");
                            return true;
                        }
                        createMilestone(sender, hours);
                    } catch (NumberFormatException e) {
                        sender.sendMessage(ChatColor.RED + "Hours must be a valid number.");
                    }
                    break;
                case "item":
                    if (!sender.hasPermission("playrewardz.milestone.edit")) {
                        sender.sendMessage(ChatColor.RED + "You don't have permission to edit milestones.");
                        return true;
                    }
                    if (args.length < 3) {
                        sender.sendMessage(ChatColor.RED + "Usage: /milestone item <add|remove> <hours> [item-index]");
                        return true;
                    }

                    String action = args[1].toLowerCase();
                    // Hours are parsed before the action is checked, so an unknown action with
                    // hours that are not a number reports the hours error.
                    try {
                        int hours = Integer.parseInt(args[2]);
                        if (action.equals("add")) {
                            addItemToMilestone(sender, hours);
                        } else if (action.equals("remove")) {
                            if (args.length < 4) {
                                sender.sendMessage(ChatColor.RED + "Usage: /milestone item remove <hours> <item-index>");
                                return true;
                            }
                            try {
                                int index = Integer.parseInt(args[3]);
                                removeItemFromMilestone(sender, hours, index);
                            } catch (NumberFormatException e) {
                                sender.sendMessage(ChatColor.RED + "Item index must be a valid number.");
                            }
                        } else {
                            sender.sendMessage(ChatColor.RED + "Unknown action: " + action);
                        }
                    } catch (NumberFormatException e) {
                        sender.sendMessage(ChatColor.RED + "Hours must be a valid number.");
                    }
                    break;
                case "delete":
                    if (!sender.hasPermission("playrewardz.milestone.delete")) {
                        sender.sendMessage(ChatColor.RED + "You don't have permission to delete milestones.");
                        return true;
                    }
                    if (args.length < 2) {
                        sender.sendMessage(ChatColor.RED + "Usage: /milestone delete <hours>");
                        return true;
                    }
                    try {
                        int hours = Integer.parseInt(args[1]);
                        deleteMilestone(sender, hours);
                    } catch (NumberFormatException e) {
                        sender.sendMessage(ChatColor.RED + "Hours must be a valid number.");
                    }
                    break;
                default:
                    showMilestoneHelp(sender);
                    break;
            }

            // Returning true every time stops the server from printing the plugin.yml usage text.
            return true;
        }

        /**
         * Each help line is shown only to senders who hold the permission that guards that
         * subcommand in onCommand.
         */
        private void showMilestoneHelp(CommandSender sender) {
            sender.sendMessage(ChatColor.GREEN + "===== PlayRewardZ Milestone Commands =====");
            sender.sendMessage(ChatColor.YELLOW + "/milestone list " + ChatColor.WHITE + "- List all milestones");
            if (sender.hasPermission("playrewardz.milestone.create")) {
                sender.sendMessage(ChatColor.YELLOW + "/milestone create <hours> " + ChatColor.WHITE + "- Create a new milestone");
            }
            if (sender.hasPermission("playrewardz.milestone.edit")) {
                sender.sendMessage(ChatColor.YELLOW + "/milestone item add <hours> " + ChatColor.WHITE + "- Add item in hand to a milestone");
                sender.sendMessage(ChatColor.YELLOW + "/milestone item remove <hours> <index> " + ChatColor.WHITE + "- Remove an item from a milestone");
            }
            if (sender.hasPermission("playrewardz.milestone.delete")) {
                sender.sendMessage(ChatColor.YELLOW + "/milestone delete <hours> " + ChatColor.WHITE + "- Delete a milestone");
            }
        }

        /**
         * Items are numbered from 1, the same base that removeItemFromMilestone expects.
         */
        private void listMilestones(CommandSender sender) {
            if (milestoneList.isEmpty()) {
                sender.sendMessage(ChatColor.RED + "No milestones have been created yet.");
                return;
            }

            sender.sendMessage(ChatColor.GREEN + "===== PlayRewardZ Milestones =====");
            for (Milestone milestone : milestoneList) {
                sender.sendMessage(ChatColor.YELLOW + "• " + milestone.getHours() + " hours - " +
                        ChatColor.WHITE + milestone.getRewards().size() + " rewards");

                // Show details if permitted
                if (sender.hasPermission("playrewardz.milestone.view.details")) {
                    // Details need their own permission; without it only the reward count is
                    // shown.
                    for (int i = 0; i < milestone.getRewards().size(); i++) {
                        ItemStack item = milestone.getRewards().get(i);
                        sender.sendMessage(ChatColor.GRAY + "  " + (i+1) + ". " +
                                formatItemName(item) + " x" + item.getAmount());
                    }
                }
            }
        }

        /**
         * A custom display name wins. Otherwise the material name is turned into words, for
         * example DIAMOND_SWORD becomes diamond sword and then Diamond Sword.
         */
        private String formatItemName(ItemStack item) {
            String name;
            if (item.getItemMeta() != null && item.getItemMeta().hasDisplayName()) {
                name = item.getItemMeta().getDisplayName();
            } else {
                name = capitalizeWords(item.getType().toString().replace('_', ' ').toLowerCase());
            }
            return name;
        }

        /**
         * Upper-cases the first letter of each word split on whitespace and joins the words with
         * single spaces. Empty pieces from repeated spaces are skipped, and the trailing space is
         * trimmed.
         */
        private String capitalizeWords(String str) {
            String[] words = str.split("\\s");
            StringBuilder result = new StringBuilder();
            for (String word : words) {
                if (word.length() > 0) {
                    result.append(Character.toUpperCase(word.charAt(0)))
                            .append(word.substring(1))
                            .append(" ");
                }
            }
            return result.toString().trim();
        }

        /**
         * Hours serve as the milestone's identity, so a duplicate is refused. After the new
         * milestone is added the list is re-sorted, keeping it ascending, and then saved.
         */
        private void createMilestone(CommandSender sender, int hours) {
            // Check if milestone already exists
            for (Milestone milestone : milestoneList) {
                if (milestone.getHours() == hours) {
                    sender.sendMessage(ChatColor.RED + "A milestone for " + hours + " hours already exists.");
                    return;
                }
            }

            // Create new milestone
            Milestone newMilestone = new Milestone(hours, new ArrayList<>());
            milestoneList.add(newMilestone);
            milestoneList.sort(Comparator.comparingInt(Milestone::getHours));

            // Save to file
            saveMilestones();

            sender.sendMessage(ChatColor.GREEN + "Created new milestone for " + hours + " hours of playtime.");
            sender.sendMessage(ChatColor.YELLOW + "Use '/milestone item add " + hours + "' to add rewards.");
        }

        /**
         * Only a player has a main hand to take from. The held stack, with its amount and meta, is
         * cloned so later changes to it don't alter the stored reward, and the player keeps the
         * original item.
         */
        private void addItemToMilestone(CommandSender sender, int hours) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Only players can add items to milestones.");
                return;
            }

            Player player = (Player) sender;
            ItemStack handItem = player.getInventory().getItemInMainHand();

            // An empty hand can show as AIR, so both null and AIR mean nothing is held.
            if (handItem == null || handItem.getType() == Material.AIR) {
                sender.sendMessage(ChatColor.RED + "You must hold an item in your main hand to add it as a reward.");
                return;
            }

            // Find the milestone
            Milestone targetMilestone = null;
            // The first milestone with matching hours is used; createMilestone refuses duplicate
            // hours.
            for (Milestone milestone : milestoneList) {
                if (milestone.getHours() == hours) {
                    targetMilestone = milestone;
                    break;
                }
            }

            if (targetMilestone == null) {
                sender.sendMessage(ChatColor.RED + "No milestone found for " + hours + " hours. Create it first with /milestone create " + hours);
                return;
            }

            // Clone the item to ensure it doesn't change
            ItemStack clonedItem = handItem.clone();
            // addReward appends to the milestone's own list, so the item takes the next index in
            // listings.
            targetMilestone.addReward(clonedItem);
            saveMilestones();

            sender.sendMessage(ChatColor.GREEN + "Added " + formatItemName(handItem) +
                    " x" + handItem.getAmount() + " to the " + hours + " hour milestone.");
            sender.sendMessage(ChatColor.GRAY + "All NBT data has been preserved.");
        }

        /**
         * index is 1-based, as shown by /milestone list: index 2 removes rewards.get(1), and the
         * later items shift down one place.
         */
        private void removeItemFromMilestone(CommandSender sender, int hours, int index) {
            // Find the milestone
            Milestone targetMilestone = null;
            for (Milestone milestone : milestoneList) {
                if (milestone.getHours() == hours) {
                    targetMilestone = milestone;
                    break;
                }
            }

            if (targetMilestone == null) {
                sender.sendMessage(ChatColor.RED + "No milestone found for " + hours + " hours.");
                return;
            }

            // getRewards returns the milestone's own list, so removing from it changes the
            // milestone directly before the save.
            List<ItemStack> rewards = targetMilestone.getRewards();
            if (index < 1 || index > rewards.size()) {
                sender.sendMessage(ChatColor.RED + "Invalid item index. Use '/milestone list' to see available items.");
                return;
            }

            ItemStack removedItem = rewards.get(index - 1);
            rewards.remove(index - 1);
            saveMilestones();

            sender.sendMessage(ChatColor.GREEN + "Removed " + formatItemName(removedItem) +
                    " from the " + hours + " hour milestone.");
        }

        /**
         * Removes the milestone by position, which keeps the others in ascending order. Players'
         * claimed-milestones entries for these hours stay in playerData, so a milestone later
         * recreated with the same hours counts as already claimed for those players.
         */
        private void deleteMilestone(CommandSender sender, int hours) {
            Milestone targetMilestone = null;
            int index = -1;

            for (int i = 0; i < milestoneList.size(); i++) {
                if (milestoneList.get(i).getHours() == hours) {
                    targetMilestone = milestoneList.get(i);
                    index = i;
                    break;
                }
            }

            if (targetMilestone == null) {
                sender.sendMessage(ChatColor.RED + "No milestone found for " + hours + " hours.");
                return;
            }

            milestoneList.remove(index);
            saveMilestones();

            sender.sendMessage(ChatColor.GREEN + "Deleted the " + hours + " hour milestone.");
        }
    }

    // Milestone class to store milestone data
    public static class Milestone {
        /**
         * The hours threshold, which is also the key that commands and claims use to find the
         * milestone.
         */
        private final int hours;
        /**
         * Holds the list that was passed in, not a copy; it must be mutable because addReward and
         * item removal change it in place.
         */
        private final List<ItemStack> rewards;

        public Milestone(int hours, List<ItemStack> rewards) {
            this.hours = hours;
            this.rewards = rewards;
        }

        public int getHours() {
            return hours;
        }

        /**
         * Returns the live list; callers edit it directly.
         */
        public List<ItemStack> getRewards() {
            return rewards;
        }

        public void addReward(ItemStack item) {
            rewards.add(item);
        }
    }
}
