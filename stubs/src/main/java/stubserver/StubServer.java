// Stand-in for a Minecraft server, the host that loads the plugin: it reads lines from standard input
// (join, quit, op, perm, world, <name> /<command>, console /<command>, chat, tab, inv, click, list,
// stop) and prints what the plugins do. Tests drive the same class in-process.
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.SimpleServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs plugins on one thread: tasks from runTask wait in a queue until the current input line,
 * enable or stop is handled, and chat events are called on that same thread although Bukkit
 * delivers AsyncPlayerChatEvent from a chat thread.
 */
public class StubServer implements Server, BukkitScheduler, ItemFactory {
    private final File pluginsFolder;
    private final PrintStream out;
    private final List<String> output = new ArrayList<>();
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final SimplePluginManager pluginManager = new SimplePluginManager(commandMap);
    private final SimpleServicesManager servicesManager = new SimpleServicesManager();
    private final Map<String, StubPlayer> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private final Map<String, Consumer<String[]>> lineHandlers = new LinkedHashMap<>();
    private final List<Consumer<Player>> joinHooks = new ArrayList<>();
    private final ConsoleCommandSender console = new Console();
    private int nextTaskId = 1;

    public StubServer(File workFolder, PrintStream out) throws IOException {
        this.out = out;
        this.pluginsFolder = new File(workFolder, "plugins");
        File metricsConfig = new File(pluginsFolder, "bStats/config.yml");
        if (!metricsConfig.exists()) {
            // No metrics leave this machine.
            Files.createDirectories(metricsConfig.getParentFile().toPath());
            Files.writeString(metricsConfig.toPath(), "enabled: false\n");
        }
        Bukkit.setServer(this);
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                String thrown = record.getThrown() == null ? "" : " (" + record.getThrown() + ")";
                print("[" + record.getLoggerName() + "] " + level + record.getMessage() + thrown);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        StubServer server = new StubServer(new File("."), out);
        standins.StandIns.install(server);
        for (String jar : args) {
            URL url = new File(jar).toURI().toURL();
            server.loadPlugin(new URLClassLoader(new URL[] {url}, StubServer.class.getClassLoader()));
        }
        server.enablePlugins();
        out.println("Ready. Type lines such as: join Steve, Steve /tag help, list, stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.handle(line);
        }
        server.stop();
    }

    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        JavaPlugin plugin = JavaPluginLoader.load(this, loader, pluginsFolder);
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    /** Adds a plugin that the server itself provides, such as a stand-in. */
    public void addPlugin(Plugin plugin) {
        pluginManager.addPlugin(plugin);
    }

    public void enablePlugins() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            pluginManager.enablePlugin(plugin);
        }
        runTasks();
    }

    public void stop() {
        Plugin[] plugins = pluginManager.getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) {
            pluginManager.disablePlugin(plugins[i]);
        }
        runTasks();
        print("Server stopped.");
    }

    /** A stand-in's own input line, such as "lp ..." or "papi ...". */
    public void addLineHandler(String word, Consumer<String[]> handler) {
        lineHandlers.put(word, handler);
    }

    /** Runs for each player who joins, before the join event. */
    public void addJoinHook(Consumer<Player> hook) {
        joinHooks.add(hook);
    }

    public List<String> output() {
        return output;
    }

    public StubPlayer player(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    /** Records the line as it is, and prints hex colours shortly as "§#rrggbb". */
    public void print(String line) {
        output.add(line);
        out.println(line.replaceAll("\u00a7x\u00a7(.)\u00a7(.)\u00a7(.)\u00a7(.)\u00a7(.)\u00a7(.)", "\u00a7#$1$2$3$4$5$6"));
    }

    /** Handles one input line, then runs the tasks it scheduled. */
    public void handle(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        String[] words = trimmed.split(" +");
        try {
            handleWords(line, words);
        } catch (RuntimeException ex) {
            print("Error: " + ex);
        }
        runTasks();
    }

    private void handleWords(String line, String[] words) {
        String first = words[0].toLowerCase(Locale.ROOT);
        if (lineHandlers.containsKey(first)) {
            lineHandlers.get(first).accept(words);
            return;
        }
        if (words.length >= 2 && words[1].startsWith("/")) {
            String commandLine = line.trim().substring(line.trim().indexOf('/') + 1);
            if (first.equals("console")) {
                dispatch(console, commandLine);
            } else {
                dispatch(requirePlayer(words[0]), commandLine);
            }
            return;
        }
        switch (first) {
            case "join" -> join(words[1], words.length > 2 ? words[2] : "world");
            case "quit" -> quit(requirePlayer(words[1]));
            case "op" -> requirePlayer(words[1]).setOp(true);
            case "perm" -> requirePlayer(words[1]).setPermission(words[2], words.length < 4 || Boolean.parseBoolean(words[3]));
            case "world" -> changeWorld(requirePlayer(words[1]), words[2]);
            case "chat" -> chat(requirePlayer(words[1]), line.trim().split(" +", 3)[2]);
            case "tab" -> tab(requirePlayer(words[1]), line.substring(line.indexOf('/') + 1));
            case "inv" -> showInventory(requirePlayer(words[1]));
            case "click" -> click(requirePlayer(words[1]), Integer.parseInt(words[2]));
            case "list" -> players.values().forEach(player -> print(player.getName() + " (" + player.getWorld().getName()
                    + "): " + player.getPlayerListName()));
            default -> print("Unknown line: " + line.trim());
        }
    }

    private StubPlayer requirePlayer(String name) {
        StubPlayer player = player(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private World world(String name) {
        return worlds.computeIfAbsent(name, worldName -> () -> worldName);
    }

    private void join(String name, String worldName) {
        if (player(name) != null) {
            print(name + " is already online");
            return;
        }
        StubPlayer player = new StubPlayer(this, name, world(worldName));
        players.put(name.toLowerCase(Locale.ROOT), player);
        print(name + " joined the game in " + worldName);
        joinHooks.forEach(hook -> hook.accept(player));
        // Only PlayerJoinEvent is called, with the join hooks just before it; Bukkit fires
        // AsyncPlayerPreLoginEvent and PlayerLoginEvent first.
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(StubPlayer player) {
        players.remove(player.getName().toLowerCase(Locale.ROOT));
        player.setOnline(false);
        // No PlayerQuitEvent is called, unlike Bukkit, so plugins are not told the player left.
        print(player.getName() + " left the game");
    }

    private void changeWorld(StubPlayer player, String worldName) {
        World from = player.getWorld();
        player.setWorld(world(worldName));
        print(player.getName() + " moved to " + worldName);
        pluginManager.callEvent(new PlayerChangedWorldEvent(player, from));
    }

    private void dispatch(org.bukkit.command.CommandSender sender, String commandLine) {
        if (!commandMap.dispatch(sender, commandLine)) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    private void chat(StubPlayer player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            // Printed once instead of sent to each recipient as Bukkit does, so no player's
            // received list ever holds chat.
            print("[chat] " + String.format(event.getFormat(), player.getDisplayName(), event.getMessage()));
        }
    }

    private void tab(StubPlayer player, String commandLine) {
        print("[" + player.getName() + "] tab: " + String.join(", ", commandMap.tabComplete(player, commandLine)));
    }

    private void showInventory(StubPlayer player) {
        if (player.getOpenInventory() == null) {
            print("[" + player.getName() + "] no menu open");
            return;
        }
        Inventory top = player.getOpenInventory().getTopInventory();
        print("[" + player.getName() + "] menu \"" + player.getOpenInventory().getTitle() + "\"");
        for (int slot = 0; slot < top.getSize(); slot++) {
            if (top.getItem(slot) != null) {
                print("  slot " + slot + ": " + top.getItem(slot));
            }
        }
    }

    private void click(StubPlayer player, int slot) {
        StubInventory.View view = (StubInventory.View) player.getOpenInventory();
        if (view == null) {
            print("[" + player.getName() + "] no menu open");
            return;
        }
        int topSize = view.getTopInventory().getSize();
        Inventory clicked = slot < topSize ? view.getTopInventory() : view.getBottomInventory();
        // Bottom slots map by plain subtraction; in Bukkit the raw slots after the top put the
        // hotbar last, so raw slot topSize+27 is hotbar slot 0, not index 27.
        int index = slot < topSize ? slot : slot - topSize;
        InventoryClickEvent event = new InventoryClickEvent(view, clicked, index);
        pluginManager.callEvent(event);
        ItemStack item = clicked.getItem(index);
        if (!event.isCancelled() && item != null) {
            // An uncancelled click takes the item onto the cursor.
            clicked.setItem(index, null);
            print("[" + player.getName() + "] took " + item);
        }
    }

    public void runTasks() {
        // A task scheduled by another task runs in this same loop, where Bukkit waits for the next
        // tick; at most 10000 run per call and the rest wait for the next one.
        for (int count = 0; !tasks.isEmpty() && count < 10000; count++) {
            tasks.poll().run();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        int id = nextTaskId++;
        boolean[] cancelled = {false};
        tasks.add(() -> {
            // The disabled-plugin check happens only at run time, silently skipping the task;
            // Bukkit already throws IllegalPluginAccessException when a disabled plugin schedules.
            if (!cancelled[0] && plugin.isEnabled()) {
                task.run();
            }
        });
        return new BukkitTask() {
            @Override
            public int getTaskId() {
                return id;
            }

            @Override
            public Plugin getOwner() {
                return plugin;
            }

            @Override
            public void cancel() {
                cancelled[0] = true;
            }

            @Override
            public boolean isCancelled() {
                return cancelled[0];
            }
        };
    }

    @Override
    public String getName() {
        return "StubServer";
    }

    @Override
    public String getVersion() {
        return "1.0 (MC: 1.21)";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return player(name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StubPlayer online = player(name);
        if (online != null) {
            return online;
        }
        UUID id = StubPlayer.offlineUuid(name);
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public boolean isOnline() {
                return false;
            }

            @Override
            public Player getPlayer() {
                return null;
            }
        };
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand pluginCommand ? pluginCommand : null;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public ItemFactory getItemFactory() {
        return this;
    }

    @Override
    public ItemMeta getItemMeta(Material material) {
        // Never null; Bukkit's factory gives null for AIR.
        return material == Material.PLAYER_HEAD ? new StubSkullMeta() : new StubItemMeta();
    }

    @Override
    public int broadcastMessage(String message) {
        // Printed once and counted as every online player; Bukkit sends the line to each player
        // with bukkit.broadcast.user and counts those, so no received list gets it here.
        print("[Broadcast] " + message);
        return players.size();
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // Any size is accepted; Bukkit throws IllegalArgumentException unless the size is a
        // multiple of 9 from 9 to 54.
        return new StubInventory(owner, size, title);
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID uniqueId, String name) {
        return new StubProfile(uniqueId, name);
    }

    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    }
}
