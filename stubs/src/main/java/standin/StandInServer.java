// Stand-in for the Paper server (org.bukkit.Server): loads the plugin of plugin.yml and plays the host's part.
package standin;

/*
 * The stand-in server. Console lines, one per line on standard input (also StandInServer#line):
 *   join <name> [op]                        a player joins (op: every permission)
 *   quit <name>                             the player leaves (open menu closed, PlayerQuitEvent)
 *   cmd <name> <command line>               the player types a command, e.g. cmd Ali takım invite Veli
 *                                           (a chat button such as [ONAYLA] is the same: its command)
 *   tab <name> <command line>               tab completion of the line's last word
 *   console <command line>                  the console runs a command, e.g. console asteam delete Kartal
 *   chat <name> <text>                      the player chats (AsyncChatEvent, then to everyone)
 *   click <name> <slot> [left|right|shift]  a click on a raw slot of the open menu (the player's own
 *                                           36 slots follow the menu's: main 9-35, then hotbar 0-8)
 *   put <name> <slot> <MATERIAL> [amount]   the player places an item from the hand into a slot
 *   drag <name> <MATERIAL> <amount> <slot> <slot>...   the player drags an item over slots
 *   close <name>                            the player closes the open menu
 *   look <name>                             shows the player's open menu, health and place
 *   hit <attacker> <victim> [damage]        a melee hit (EntityDamageByEntityEvent)
 *   shoot <shooter> <victim> [damage]       an arrow hit
 *   splash <thrower> <victim>...            a splash potion (PotionSplashEvent)
 *   cloud <source> <victim>...              a lingering potion's cloud (AreaEffectCloudApplyEvent)
 *   kill <killer|-> <victim>                the victim dies (PlayerDeathEvent)
 *   move <name> <world> <x> <y> <z>         the player walks there (worlds: world, world_nether, world_the_end)
 *   money <name> [amount]                   the economy gives the player money (shows the balance)
 *   papi <name> <text>                      PlaceholderAPI fills the text's %placeholders% for the player
 *   perm <name> <permission>                grants the player a permission
 *   wait <ticks>                            fast-forwards that many ticks (20 ticks = 1 second)
 *   stop                                    stops the server (also at the end of the input)
 * Lines starting with # are skipped. The server ticks 20 times a second on its main thread, which runs every
 * line, event, command and sync task; after each line it also runs the ticks whose tasks follow at once.
 * It prints what each player receives as "[name] text" and each menu opened; "* ..." lines tell what happened.
 */

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class StandInServer implements Server {
    static final LegacyComponentSerializer TEXT = LegacyComponentSerializer.builder()
            .character(LegacyComponentSerializer.SECTION_CHAR).hexColors().useUnusualXRepeatedCharacterHexFormat().build();
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    private static final PrintStream ERR = new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8);
    private static final String USAGE = "lines: join quit cmd tab console chat click put drag close look hit shoot"
            + " splash cloud kill move money papi perm wait stop (see the top of standin/StandInServer.java)";

    private record Cmd(PluginCommand command, String permission, String usage) {}

    private record SimpleWorld(String getName) implements World {}

    private record Offline(String getName, UUID getUniqueId) implements OfflinePlayer {
        @Override public boolean isOnline() { return false; }
    }

    /** The stand-in Vault's economy: balances in memory, capped as server economies cap them. */
    private static final class Bank implements Economy {
        static final double MAX_BALANCE = 10_000_000_000_000.0;
        final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override public double getBalance(OfflinePlayer p) { return balances.getOrDefault(p.getUniqueId(), 0.0); }
        @Override public EconomyResponse withdrawPlayer(OfflinePlayer p, double amount) { return change(p, amount, -1); }
        @Override public EconomyResponse depositPlayer(OfflinePlayer p, double amount) { return change(p, amount, 1); }

        /** Fails on a negative amount and on a balance that would fall below zero or rise above the cap. */
        synchronized EconomyResponse change(OfflinePlayer p, double amount, int sign) {
            double has = getBalance(p), now = has + sign * amount;
            if (amount < 0 || now < 0 || now > MAX_BALANCE) return new EconomyResponse(has, EconomyResponse.ResponseType.FAILURE);
            balances.put(p.getUniqueId(), now);
            return new EconomyResponse(now, EconomyResponse.ResponseType.SUCCESS);
        }
    }

    private final Path dataFolder;
    private final boolean withVault, withPlaceholderApi, print, realtime;
    private final Logger log = logger("");
    private final PluginManager pluginManager = new PluginManager(log);
    private final ServicesManager services = new ServicesManager();
    private final Scheduler scheduler = new Scheduler(log);
    private final Bank bank = new Bank();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, Cmd> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<String> consoleMessages = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private JavaPlugin plugin;
    private boolean enabled;

    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(String message) { sendMessage(TEXT.deserialize(message)); }
        @Override public boolean hasPermission(String permission) { return true; }

        @Override
        public void sendMessage(Component message) {
            consoleMessages.add(plain(message));
            out("[console] " + plain(message));
        }
    };

    private StandInServer(Path dataFolder, boolean withVault, boolean withPlaceholderApi, boolean print, boolean realtime) {
        this.dataFolder = dataFolder;
        this.withVault = withVault;
        this.withPlaceholderApi = withPlaceholderApi;
        this.print = print;
        this.realtime = realtime;
        for (String w : List.of("world", "world_nether", "world_the_end")) worlds.put(w, new SimpleWorld(w));
        mainThread.setDaemon(true);
    }

    /** For tests: the plugin on a new server with Vault and PlaceholderAPI, its data folder given. Time moves only
     *  through the calls (each runs the ticks that follow on it at once) and advance(); -Dstandin.print=true prints. */
    public static StandInServer start(Path dataFolder) { return start(dataFolder, true, true); }

    public static StandInServer start(Path dataFolder, boolean withVault) { return start(dataFolder, withVault, true); }

    public static StandInServer start(Path dataFolder, boolean withVault, boolean withPlaceholderApi) {
        return launch(new StandInServer(dataFolder, withVault, withPlaceholderApi, Boolean.getBoolean("standin.print"), false));
    }

    /** Stops this server and starts a new one on the same data folder; known names and balances are kept. */
    public StandInServer restart() {
        stop();
        StandInServer next = new StandInServer(dataFolder, withVault, withPlaceholderApi, print, realtime);
        next.names.putAll(names);
        next.bank.balances.putAll(bank.balances);
        return launch(next);
    }

    private static synchronized StandInServer launch(StandInServer server) {
        if (Bukkit.getServer() != null) throw new IllegalStateException("A server is running already: stop() it first");
        Bukkit.setServer(server);
        server.mainThread.start();
        try {
            server.call(() -> { server.enable(); return null; });
        } catch (RuntimeException | Error e) {
            server.stop();
            throw e;
        }
        return server;
    }

    /** The console: `mvn -q compile exec:java` (optional argument: the data folder, default run/plugins/<name>). */
    public static void main(String[] args) throws IOException {
        Path folder = args.length > 0 ? Path.of(args[0]) : Path.of("run", "plugins", String.valueOf(pluginYml().get("name")));
        StandInServer server;
        try {
            server = launch(new StandInServer(folder, true, true, true, true));
        } catch (RuntimeException e) {
            ERR.println("The server could not start: " + e);
            System.exit(1);
            return;
        }
        server.out("* Stand-in server ready, data folder " + folder.toAbsolutePath() + ". " + USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) server.line(line);
        server.stop();
    }

    private void enable() throws Exception {
        Map<String, Object> yml = pluginYml();
        String name = String.valueOf(yml.get("name")), version = String.valueOf(yml.get("version"));
        Files.createDirectories(dataFolder);
        if (withVault) {
            Plugin vault = () -> "Vault";
            pluginManager.addPlugin(vault);
            services.register(Economy.class, bank, vault);
        }
        if (withPlaceholderApi) pluginManager.addPlugin(() -> "PlaceholderAPI");
        map(yml.get("permissions")).forEach((perm, info) -> {
            Object def = map(info).get("default");
            if (def != null) permissionDefaults.put(String.valueOf(perm), String.valueOf(def).toLowerCase(Locale.ROOT));
        });
        PluginMeta meta = new PluginMeta() {
            @Override public String getName() { return name; }
            @Override public String getVersion() { return version; }
        };
        JavaPlugin.Setup setup = new JavaPlugin.Setup(this, meta, dataFolder.toFile(), logger("[" + name + "] "), new HashMap<>());
        JavaPlugin.prepare(setup);
        try {
            plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main"))).getDeclaredConstructor().newInstance();
        } finally {
            JavaPlugin.prepare(null);
        }
        map(yml.get("commands")).forEach((label, info) -> {
            Map<?, ?> m = map(info);
            PluginCommand command = new PluginCommand(String.valueOf(label));
            setup.commands().put(command.getName().toLowerCase(Locale.ROOT), command);
            commands.put(command.getName().toLowerCase(Locale.ROOT), new Cmd(command, str(m.get("permission")), str(m.get("usage"))));
        });
        pluginManager.addPlugin(plugin);
        log.info("Enabling " + name + " v" + version);
        enabled = true;
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Error occurred while enabling " + name, t);
            disable();
            throw new IllegalStateException("Could not enable " + name, t);
        }
    }

    private void disable() {
        if (!enabled) return;
        enabled = false;
        log.info("Disabling " + plugin.getName());
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
    }

    /** Disables the plugin (onDisable), cancels its tasks and lets the next server start. */
    public void stop() {
        if (!running) return;
        call(() -> {
            disable();
            scheduler.shutdown();
            online.forEach(p -> p.online = false);
            online.clear();
            PlaceholderAPI.unregisterAll();
            running = false;
            return null;
        });
        try {
            if (Thread.currentThread() != mainThread) mainThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Bukkit.setServer(null);
    }

    /** The main thread: the jobs handed to it and, in real time, a tick each 50 ms. */
    private void loop() {
        long tick = 50_000_000L, next = System.nanoTime() + tick;
        while (running) {
            try {
                Runnable job = realtime ? jobs.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS) : jobs.take();
                if (job != null) job.run();
                if (realtime && System.nanoTime() >= next) {
                    scheduler.tick();
                    next = Math.max(next + tick, System.nanoTime() - 20 * tick);
                }
            } catch (InterruptedException e) {
                break;
            }
        }
        for (Runnable left; (left = jobs.poll()) != null; ) ((FutureTask<?>) left).cancel(false);
    }

    /** Runs the work on the main thread and returns its result once done. */
    private <T> T call(Callable<T> work) {
        FutureTask<T> task = new FutureTask<>(work);
        if (Thread.currentThread() == mainThread) {
            task.run();
        } else if (running) {
            jobs.add(task);
        } else {
            throw new IllegalStateException("The server is stopped");
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException | java.util.concurrent.CancellationException e) {
            throw new IllegalStateException("The server stopped before the call ran", e);
        }
    }

    /** Runs an action on the main thread, then the ticks whose tasks follow on it at once. */
    private <T> T act(Callable<T> action) {
        return call(() -> {
            T result = action.call();
            int n = 0;
            do {
                ticks(1);
            } while (scheduler.dueNext() && ++n < 40);
            return result;
        });
    }

    private void run(Runnable action) { act(() -> { action.run(); return null; }); }

    /** Ticks at once; the async tasks of each tick end before the next. */
    private void ticks(long count) {
        for (long i = 0; i < count; i++) {
            scheduler.tick();
            scheduler.awaitAsync(5000);
        }
    }

    // ---- the API for tests: each call runs on the main thread and returns when handled ----

    public JavaPlugin plugin() { return plugin; }

    public Path dataFolder() { return dataFolder; }

    /** Plain text of what the console received; clear() it to start afresh. */
    public List<String> consoleMessages() { return consoleMessages; }

    /** The online player of that name (any case), or null. */
    public StandInPlayer player(String name) {
        for (StandInPlayer p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public StandInPlayer join(String name) { return join(name, false); }

    public StandInPlayer join(String name, boolean op) { return act(() -> doJoin(name, op)); }

    public void quit(StandInPlayer player) { run(() -> doQuit(player)); }

    /** The player types the command line, without the slash: "takım invite Veli". */
    public void command(StandInPlayer player, String line) { run(() -> dispatch(player, line)); }

    public void console(String line) { run(() -> dispatch(console, line)); }

    /** What the player is offered for the line's last word. */
    public List<String> tab(StandInPlayer player, String line) { return act(() -> complete(player, line)); }

    public void chat(StandInPlayer player, String text) { run(() -> doChat(player, text)); }

    public boolean click(StandInPlayer player, int slot) { return click(player, slot, ClickType.LEFT); }

    /** A click on a raw slot of the open menu; true when no listener cancelled it (it was applied then). */
    public boolean click(StandInPlayer player, int slot, ClickType type) { return act(() -> player.click(slot, type)); }

    /** The player places the item from the hand into the slot; true when not cancelled. */
    public boolean put(StandInPlayer player, int slot, ItemStack item) { return act(() -> player.put(slot, item)); }

    public boolean drag(StandInPlayer player, ItemStack item, int... slots) {
        return act(() -> player.drag(item, new LinkedHashSet<>(Arrays.stream(slots).boxed().toList())));
    }

    public void close(StandInPlayer player) { run(player::closeInventory); }

    /** A melee hit of 1 damage; true when not cancelled (it was applied then). */
    public boolean hit(StandInPlayer attacker, StandInPlayer victim) { return act(() -> damage(attacker, victim, 1, false)); }

    public boolean shoot(StandInPlayer shooter, StandInPlayer victim) { return act(() -> damage(shooter, victim, 1, true)); }

    /** The players a splash potion of the thrower still affects after the listeners. */
    public List<StandInPlayer> splash(StandInPlayer thrower, StandInPlayer... victims) { return act(() -> potion(thrower, List.of(victims), false)); }

    public List<StandInPlayer> cloud(StandInPlayer source, StandInPlayer... victims) { return act(() -> potion(source, List.of(victims), true)); }

    /** The victim dies; killer may be null. */
    public void kill(StandInPlayer killer, StandInPlayer victim) { run(() -> die(victim, killer)); }

    public void move(StandInPlayer player, String world, double x, double y, double z) { run(() -> doMove(player, world, x, y, z)); }

    /** Gives the player money (a negative amount takes it); returns the balance. */
    public double money(StandInPlayer player, double amount) { return act(() -> give(player, amount)); }

    public double balance(StandInPlayer player) { return bank.getBalance(player); }

    public String papi(StandInPlayer player, String text) { return act(() -> PlaceholderAPI.setPlaceholders(player, text)); }

    public void perm(StandInPlayer player, String permission) { run(() -> player.grant(permission)); }

    /** Fast-forwards that many ticks at once (20 ticks = 1 second). */
    public void advance(long ticks) { call(() -> { ticks(ticks); return null; }); }

    /** Runs one console line (see the list at the top) as if typed. */
    public void line(String line) {
        try {
            run(() -> handle(line.replace("\r", "")));
        } catch (IllegalArgumentException | IllegalStateException | IndexOutOfBoundsException e) {
            out("! " + e.getMessage());
        }
    }

    // ---- the host's part ----

    private void handle(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "join" -> doJoin(w[1], w.length > 2 && w[2].equals("op"));
            case "quit" -> doQuit(named(w[1]));
            case "cmd" -> dispatch(named(w[1]), rest(line, 2));
            case "console" -> dispatch(console, rest(line, 1));
            case "tab" -> out("* tab: " + complete(named(w[1]), rest(raw.stripLeading(), 2)));
            case "chat" -> doChat(named(w[1]), rest(line, 2));
            case "click" -> {
                String how = w.length > 3 ? w[3] : "left";
                if (!List.of("left", "right", "shift").contains(how)) throw new IllegalArgumentException("click: left, right or shift");
                ClickType type = how.equals("shift") ? ClickType.SHIFT_LEFT : ClickType.valueOf(how.toUpperCase(Locale.ROOT));
                report("click", named(w[1]).click(Integer.parseInt(w[2]), type));
            }
            case "put" -> report("put", named(w[1]).put(Integer.parseInt(w[2]), item(w[3], w.length > 4 ? w[4] : "1")));
            case "drag" -> {
                LinkedHashSet<Integer> raws = new LinkedHashSet<>();
                for (int i = 4; i < w.length; i++) raws.add(Integer.parseInt(w[i]));
                report("drag", named(w[1]).drag(item(w[2], w[3]), raws));
            }
            case "close" -> named(w[1]).closeInventory();
            case "look" -> {
                StandInPlayer p = named(w[1]);
                out("[" + p.getName() + "] " + p.describeMenu() + "\n    health " + p.health + ", at " + p.location);
            }
            case "hit", "shoot" -> damage(named(w[1]), named(w[2]), w.length > 3 ? Double.parseDouble(w[3]) : 1, w[0].equals("shoot"));
            case "splash", "cloud" -> {
                List<StandInPlayer> victims = new ArrayList<>();
                for (int i = 2; i < w.length; i++) victims.add(named(w[i]));
                potion(named(w[1]), victims, w[0].equals("cloud"));
            }
            case "kill" -> die(named(w[2]), w[1].equals("-") ? null : named(w[1]));
            case "move" -> doMove(named(w[1]), w[2], Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]));
            case "money" -> out("* " + w[1] + " has " + give(named(w[1]), w.length > 2 ? Double.parseDouble(w[2]) : 0));
            case "papi" -> out("* papi: " + (withPlaceholderApi ? PlaceholderAPI.setPlaceholders(named(w[1]), rest(line, 2)) : "no PlaceholderAPI"));
            case "perm" -> named(w[1]).grant(w[2]);
            case "wait" -> ticks(Long.parseLong(w[1]));
            default -> out("? " + USAGE);
        }
    }

    private static String rest(String line, int words) {
        String[] parts = line.split("\\s+", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private static ItemStack item(String material, String amount) {
        return new ItemStack(Material.valueOf(material.toUpperCase(Locale.ROOT)), Integer.parseInt(amount));
    }

    private void report(String what, boolean applied) { out("* " + what + (applied ? " applied" : " cancelled")); }

    private StandInPlayer named(String name) {
        StandInPlayer p = player(name);
        if (p == null) throw new IllegalArgumentException("No player " + name + " is online");
        return p;
    }

    private double give(StandInPlayer p, double amount) { return bank.change(p, Math.abs(amount), amount < 0 ? -1 : 1).balance; }

    private StandInPlayer doJoin(String name, boolean op) {
        if (player(name) != null) throw new IllegalStateException(name + " is online already");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer p = new StandInPlayer(this, name, id, op, spawn(), scheduler);
        names.put(id, name);
        online.add(p);
        out("* " + name + " joined" + (op ? " (op)" : ""));
        return p;
    }

    /** The open menu closes first, then PlayerQuitEvent; the player's tasks retire. */
    private void doQuit(StandInPlayer p) {
        p.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.online = false;
        online.remove(p);
        scheduler.retire(p);
        out("* " + p.getName() + " left");
    }

    private void dispatch(CommandSender sender, String line) {
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        // Any text before a colon is dropped, so x:cmd runs cmd; Paper accepts only registered
        // prefixes such as the plugin's name.
        Cmd cmd = commands.get(label.substring(label.indexOf(':') + 1));
        if (cmd == null || !enabled) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else if (cmd.permission() != null && !sender.hasPermission(cmd.permission())) {
            sender.sendMessage("You do not have permission to use this command.");
        } else {
            try {
                boolean ok = cmd.command().getExecutor() != null
                        && cmd.command().getExecutor().onCommand(sender, cmd.command(), label, Arrays.copyOfRange(parts, 1, parts.length));
                if (!ok && cmd.usage() != null) sender.sendMessage(cmd.usage().replace("<command>", label));
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin " + plugin.getName(), t);
                sender.sendMessage("An internal error occurred while attempting to perform this command");
            }
        }
    }

    /** The completer's answers (online names when it has none) that start with the last word, sorted. */
    private List<String> complete(CommandSender sender, String line) {
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        Cmd cmd = commands.get(parts[0].toLowerCase(Locale.ROOT));
        List<String> offered = new ArrayList<>();
        if (parts.length > 1 && cmd != null && (cmd.permission() == null || sender.hasPermission(cmd.permission()))) {
            List<String> given = cmd.command().getTabCompleter() == null ? null : cmd.command().getTabCompleter()
                    .onTabComplete(sender, cmd.command(), parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            if (given == null) online.forEach(p -> offered.add(p.getName())); else offered.addAll(given);
        }
        String last = parts[parts.length - 1].toLowerCase(Locale.ROOT);
        offered.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith(last));
        offered.sort(null);
        return offered;
    }

    /** AsyncChatEvent; when no listener cancels it, "<name> text" to everyone. */
    private void doChat(StandInPlayer player, String text) {
        // The event is fired on the main thread here, whereas Paper fires AsyncChatEvent for
        // player chat off the main thread.
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) online.forEach(p -> p.sendMessage(Component.text("<" + player.getName() + "> ").append(event.message())));
    }

    /** EntityDamageByEntityEvent from the player or their arrow; unless cancelled, health drops (death at 0). */
    private boolean damage(StandInPlayer attacker, StandInPlayer victim, double amount, boolean arrow) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(arrow ? (Projectile) () -> attacker : attacker, victim, amount);
        pluginManager.callEvent(event);
        String what = "* " + attacker.getName() + (arrow ? " shot " : " hit ") + victim.getName();
        if (event.isCancelled()) {
            out(what + ": cancelled");
            return false;
        }
        victim.health = Math.max(0, victim.health - event.getDamage());
        out(what + ": " + event.getDamage() + " damage, health " + victim.health);
        if (victim.health <= 0) die(victim, attacker);
        return true;
    }

    private List<StandInPlayer> potion(StandInPlayer thrower, List<StandInPlayer> victims, boolean cloud) {
        List<LivingEntity> affected = new ArrayList<>(victims);
        Map<LivingEntity, Double> intensities = new LinkedHashMap<>();
        victims.forEach(v -> intensities.put(v, 1.0));
        Event event = cloud ? new AreaEffectCloudApplyEvent((AreaEffectCloud) () -> thrower, affected)
                : new PotionSplashEvent((Projectile) () -> thrower, intensities);
        pluginManager.callEvent(event);
        List<StandInPlayer> hit = new ArrayList<>();
        if (!((Cancellable) event).isCancelled()) (cloud ? affected : intensities.keySet()).forEach(e -> hit.add((StandInPlayer) e));
        out("* " + (cloud ? "cloud of " : "splash potion of ") + thrower.getName() + " affects: " + (hit.isEmpty() ? "nobody" : hit));
        return hit;
    }

    /** Statistics counted, PlayerDeathEvent (getKiller() is the killer), then a respawn at the spawn. */
    private void die(StandInPlayer victim, StandInPlayer killer) {
        victim.health = 0;
        victim.killer = killer;
        victim.count(Statistic.DEATHS);
        if (killer != null && killer != victim) killer.count(Statistic.PLAYER_KILLS);
        out("* " + victim.getName() + " died" + (killer != null ? ", killed by " + killer.getName() : ""));
        pluginManager.callEvent(new PlayerDeathEvent(victim));
        // The victim respawns at once, unlike the game, where a dead player stays dead until the
        // respawn.
        victim.killer = null;
        victim.health = 20;
        victim.location = spawn();
        out("* " + victim.getName() + " respawned at " + victim.location);
    }

    private void doMove(StandInPlayer player, String world, double x, double y, double z) {
        if (getWorld(world) == null) throw new IllegalArgumentException("No world " + world + " (" + worlds.keySet() + ")");
        player.location = new Location(getWorld(world), x, y, z);
        out("* " + player.getName() + " is at " + player.location);
    }

    private Location spawn() { return new Location(worlds.get("world"), 0.5, 64, 0.5); }

    /** plugin.yml `default`: true, false, op, not op; a permission it does not name: ops only. */
    boolean permissionDefault(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    PluginManager pluginManager() { return pluginManager; }

    void out(String line) {
        if (print) OUT.println(line);
    }

    static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    /** "   (click: /cmd, ...)" for the commands a message runs when clicked, or "". */
    static String clicks(Component message) {
        List<String> found = new ArrayList<>();
        collectClicks(message, found);
        return found.isEmpty() ? "" : "   (click: " + String.join(", ", found) + ")";
    }

    private static void collectClicks(Component c, List<String> found) {
        if (c.clickEvent() != null && c.clickEvent().payload() instanceof ClickEvent.Payload.Text t) found.add(t.value());
        c.children().forEach(child -> collectClicks(child, found));
    }

    private static String str(Object o) { return o == null ? null : String.valueOf(o); }

    private static Map<?, ?> map(Object o) { return o instanceof Map<?, ?> m ? m : Map.of(); }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> pluginYml() throws IOException {
        InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml");
        if (in == null) throw new IllegalStateException("No plugin.yml on the classpath");
        try (in) {
            return (Map<String, Object>) new Yaml(new SafeConstructor(new LoaderOptions())).load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    /** INFO and up to standard output when printing; else WARNING and up to standard error. */
    private Logger logger(String prefix) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                int level = r.getLevel().intValue();
                if (level < Level.INFO.intValue() || !print && level < Level.WARNING.intValue()) return;
                PrintStream to = print ? OUT : ERR;
                synchronized (OUT) {
                    to.println("[" + r.getLevel() + "] " + prefix + new SimpleFormatter().formatMessage(r));
                    if (r.getThrown() != null) r.getThrown().printStackTrace(to);
                }
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    /** Exact name (any case) first, else the online player whose name starts with it most closely. */
    @Override
    public Player getPlayer(String name) {
        StandInPlayer best = player(name);
        if (best != null) return best;
        for (StandInPlayer p : online) {
            boolean shorter = best == null || p.getName().length() < best.getName().length();
            if (shorter && p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) best = p;
        }
        return best;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer p : online) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new Offline(names.get(id), id);
    }

    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public ServicesManager getServicesManager() { return services; }
    @Override public AsyncScheduler getAsyncScheduler() { return scheduler; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }

    /** To every online player and the console; the number of players. */
    @Override
    public int broadcast(Component message) {
        online.forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return online.size();
    }

    /** Sizes are whole rows: 9 to 54 slots. */
    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        if (size <= 0 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Inventory size must be a multiple of 9 from 9 to 54: " + size);
        return new StandInPlayer.Inv(size, title);
    }
}
