// Stand-in for a Minecraft server, not part of the plug-in: a console program, run in a server folder,
// that loads plugins/*.jar by their plugin.yml and plays players, ticks and commands for them.
// Console lines: join <name>, quit <name>, op <name>, give <name> <MATERIAL> [amount] [display name],
// tp <name> <x> <y> <z>, inv <name>, tick <n> (1200 ticks are one minute), as <name> <command line>, stop;
// any other line is a console command for the plug-ins.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File folder;
    /** The names seen, by UUID, kept across restarts in usercache.yml. */
    private final YamlConfiguration userCache;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<String> output = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public Server(File folder) {
        this.folder = folder;
        userCache = YamlConfiguration.loadConfiguration(new File(folder, "usercache.yml"));
        // Each new Server replaces the static server here, whereas Bukkit refuses to set its
        // server a second time.
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.run(line);
        }
        server.stop();
    }

    /** Loads the plug-in whose plugin.yml the loader holds, registers its commands and enables it. */
    public void loadPlugin(ClassLoader loader) throws Exception {
        YamlConfiguration description = YamlConfiguration.loadConfiguration(
                new InputStreamReader(loader.getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8));
        String name = description.getString("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), loader);
        for (String command : description.getConfigurationSection("commands").getKeys(false)) {
            commands.put(command, new PluginCommand());
        }
        plugins.add(plugin);
        plugin.onEnable();
    }

    public void stop() {
        plugins.forEach(JavaPlugin::onDisable);
        print("Server stopped");
    }

    /** Runs one console line and returns what it printed. */
    public List<String> run(String line) {
        int start = output.size();
        String[] args = line.trim().split(" +");
        try {
            switch (args[0]) {
                case "join" -> join(args[1]);
                case "quit" -> {
                    pluginManager.callEvent(new PlayerQuitEvent(online(args[1])));
                    players.remove(args[1].toLowerCase());
                    print(args[1] + " left the game");
                }
                case "op" -> {
                    ops.add(args[1].toLowerCase());
                    print("Made " + args[1] + " a server operator");
                }
                case "give" -> {
                    ItemStack item = new ItemStack(Material.valueOf(args[2].toUpperCase()), args.length > 3 ? Integer.parseInt(args[3]) : 1);
                    if (args.length > 4) {
                        item.getItemMeta().setDisplayName(line.trim().split(" +", 5)[4]);
                    }
                    print("Gave " + item + " to " + args[1]);
                    online(args[1]).getInventory().addItem(item).values().forEach(rest -> print("No room for " + rest));
                }
                case "tp" -> online(args[1]).teleport(new Location(Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4])));
                case "inv" -> {
                    ItemStack[] contents = online(args[1]).getInventory().getContents();
                    for (int slot = 0; slot < contents.length; slot++) {
                        if (contents[slot] != null) {
                            print("slot " + slot + ": " + contents[slot]);
                        }
                    }
                }
                case "tick" -> scheduler.tick(Integer.parseInt(args[1]));
                case "as" -> dispatch(online(args[1]), line.trim().split(" +", 3)[2]);
                case "" -> { }
                default -> dispatch(console, line.trim());
            }
        } catch (Exception e) {
            print("Error: " + e);
        }
        return new ArrayList<>(output.subList(start, output.size()));
    }

    private void join(String name) throws Exception {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(this, uuid, name);
        players.put(name.toLowerCase(), player);
        userCache.set(uuid.toString(), name);
        userCache.save(new File(folder, "usercache.yml"));
        String joinMessage = name + " joined the game";
        print(joinMessage);
        pluginManager.callEvent(new PlayerJoinEvent(player, joinMessage));
    }

    private Player online(String name) {
        Player player = getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split(" +");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
        } else {
            // The executor's boolean result is dropped here; Bukkit instead sends the usage text
            // from plugin.yml when an executor returns false.
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
    }

    /** Prints a line with its colour codes stripped. */
    public void print(String line) {
        line = line.replaceAll("\u00A7.", "");
        output.add(line);
        System.out.println(line);
    }

    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase());
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    /**
     * Matches the whole name, ignoring case; Bukkit's getPlayer(String) also falls back to an
     * online player whose name starts with the given text.
     */
    public Player getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    public Collection<Player> getOnlinePlayers() {
        // The live values of the player map; Bukkit hands out an unmodifiable view.
        return players.values();
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        return new OfflinePlayer(id, userCache.getString(id.toString()));
    }
}
