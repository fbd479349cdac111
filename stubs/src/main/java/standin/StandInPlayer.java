// Stand-in for Paper's player (org.bukkit.entity.Player), with the inventory, view and click handling of the host.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** A player of the stand-in server; tests read what it received through messages() and the menu methods. */
public final class StandInPlayer implements Player {
    /** An inventory that holds items; the title shows on the views that open it. */
    static final class Inv implements Inventory {
        final ItemStack[] items;
        final Component title;

        Inv(int size, Component title) {
            this.items = new ItemStack[size];
            this.title = title;
        }

        @Override public int getSize() { return items.length; }
        @Override public ItemStack getItem(int index) { return items[index]; }
        @Override public void setItem(int index, ItemStack item) { items[index] = empty(item) ? null : item.clone(); }
        @Override public ItemStack[] getContents() { return items.clone(); }
    }

    record View(Inventory getTopInventory, Component title, StandInPlayer getPlayer) implements InventoryView {}

    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final boolean op;
    private final Set<String> granted = new HashSet<>();
    private final Map<Statistic, Integer> stats = new EnumMap<>(Statistic.class);
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<Component> components = new CopyOnWriteArrayList<>();
    private final Inv inventory = new Inv(36, Component.text("Inventory"));
    private final View crafting;
    private final EntityScheduler scheduler;
    volatile boolean online = true;
    volatile Location location;
    double health = 20;
    Player killer;
    private View view;
    private ItemStack cursor;
    private long lastClick;

    StandInPlayer(StandInServer server, String name, UUID id, boolean op, Location spawn, Scheduler scheduler) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.op = op;
        this.location = spawn;
        this.crafting = new View(new Inv(5, Component.text("Crafting")), Component.text("Crafting"), this);
        this.scheduler = scheduler.entity(this);
    }

    // ---- Player ----
    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isOp() { return op; }
    @Override public boolean hasPermission(String permission) { return granted.contains(permission) || server.permissionDefault(permission, op); }
    @Override public Location getLocation() { return location.clone(); }
    @Override public int getStatistic(Statistic statistic) { return stats.getOrDefault(statistic, 0); }
    @Override public Player getKiller() { return killer; }
    @Override public EntityScheduler getScheduler() { return scheduler; }
    @Override public InventoryView getOpenInventory() { return view != null ? view : crafting; }

    @Override
    public void sendMessage(String message) { sendMessage(StandInServer.TEXT.deserialize(message)); }

    @Override
    public void sendMessage(Component message) {
        String text = StandInServer.plain(message);
        components.add(message);
        messages.add(text);
        server.out("[" + name + "] " + text + StandInServer.clicks(message));
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location to) {
        if (!online) return CompletableFuture.completedFuture(false);
        location = to.clone();
        server.out("* " + name + " teleported to " + location);
        return CompletableFuture.completedFuture(true);
    }

    /** Closes the open menu first (InventoryCloseEvent), then opens this one and prints it. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        // Only inventories of this stub's Inv class can be opened, and any other kind throws
        // ClassCastException here. No InventoryOpenEvent is fired either, unlike Paper, where a
        // listener can cancel the opening.
        view = new View(inventory, ((Inv) inventory).title, this);
        server.out("[" + name + "] " + describeMenu());
        return view;
    }

    /** Fires InventoryCloseEvent for the open menu; the item on the cursor goes back to the player's inventory. */
    @Override
    public void closeInventory() {
        View open = view;
        if (open == null) return;
        server.pluginManager().callEvent(new InventoryCloseEvent(open));
        if (view == open) view = null;
        returnCursor();
    }

    // ---- what tests read ----
    /** Plain text of every message received, oldest first; clear() it to start afresh. */
    public List<String> messages() { return messages; }

    /** The messages as received (click events and colours kept). */
    public List<Component> components() { return components; }

    /** The player's own 36 slots: 0-8 the hotbar, 9-35 the rest. */
    public Inventory inventory() { return inventory; }

    public double health() { return health; }

    /** Plain title of the open menu, or null when none is open. */
    public String menuTitle() { return view == null ? null : StandInServer.plain(view.title()); }

    /** Slot → plain item name (or the material's name) of every non-empty slot of the open menu. */
    public Map<Integer, String> menuItems() {
        Map<Integer, String> items = new LinkedHashMap<>();
        if (view == null) return items;
        for (int i = 0; i < view.getTopInventory().getSize(); i++) {
            ItemStack item = view.getTopInventory().getItem(i);
            if (!empty(item)) items.put(i, itemName(item));
        }
        return items;
    }

    /** "name xN | lore line | ..." of a slot of the open menu, or null when empty. */
    public String menuItem(int slot) {
        ItemStack item = view == null ? null : view.getTopInventory().getItem(slot);
        return empty(item) ? null : describe(item);
    }

    String describeMenu() {
        if (view == null) return "no menu open";
        StringBuilder out = new StringBuilder("menu \"" + menuTitle() + "\" (" + view.getTopInventory().getSize() + " slots)");
        for (int i = 0; i < view.getTopInventory().getSize(); i++) {
            ItemStack item = view.getTopInventory().getItem(i);
            if (!empty(item) && !itemName(item).isBlank()) out.append("\n    ").append(i).append(": ").append(describe(item));
        }
        return out.toString();
    }

    static String itemName(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.displayName() != null ? StandInServer.plain(meta.displayName()) : item.getType().name();
    }

    static String describe(ItemStack item) {
        StringBuilder out = new StringBuilder(itemName(item));
        if (item.getAmount() != 1) out.append(" x").append(item.getAmount());
        List<Component> lore = item.getItemMeta() == null ? null : item.getItemMeta().lore();
        if (lore != null) {
            for (Component line : lore) {
                String text = StandInServer.plain(line);
                if (!text.isBlank()) out.append(" | ").append(text.strip());
            }
        }
        return out.toString();
    }

    static boolean empty(ItemStack item) { return item == null || item.getType().isAir() || item.getAmount() <= 0; }

    // ---- the host's part ----
    void grant(String permission) { granted.add(permission); }

    void count(Statistic statistic) { stats.merge(statistic, 1, Integer::sum); }

    /** A click on a raw slot of the open view; applied unless a listener cancelled it. Clicks of one player
     *  come at least 250 ms apart, as a person's do (plugins guard against faster ones by the wall clock). */
    boolean click(int raw, ClickType click) {
        View v = requireView();
        long wait = lastClick + 250 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        lastClick = System.currentTimeMillis();
        int top = v.getTopInventory().getSize();
        if (raw < 0 || raw >= top + 36) throw new IllegalArgumentException("No slot " + raw + " in this view (0-" + (top + 35) + ")");
        Inventory inv = raw < top ? v.getTopInventory() : inventory;
        int slot = raw < top ? raw : raw - top < 27 ? raw - top + 9 : raw - top - 27;
        ItemStack item = inv.getItem(slot);
        InventoryAction action = action(click, item);
        InventoryClickEvent event = new InventoryClickEvent(v, raw, click, action);
        server.pluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        apply(action, inv, slot, inv == inventory ? v.getTopInventory() : inventory);
        return true;
    }

    /** As the game decides it from the click, the slot and the item in hand (shift: MOVE_TO_OTHER_INVENTORY). */
    private InventoryAction action(ClickType click, ItemStack item) {
        boolean hasItem = !empty(item), hasCursor = !empty(cursor);
        boolean fits = hasItem && hasCursor && item.isSimilar(cursor) && item.getAmount() < item.getType().getMaxStackSize();
        return switch (click) {
            case LEFT -> !hasCursor ? (hasItem ? InventoryAction.PICKUP_ALL : InventoryAction.NOTHING)
                    : !hasItem ? InventoryAction.PLACE_ALL
                    : fits ? (item.getAmount() + cursor.getAmount() <= item.getType().getMaxStackSize()
                            ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME)
                    : item.isSimilar(cursor) ? InventoryAction.NOTHING : InventoryAction.SWAP_WITH_CURSOR;
            case RIGHT -> !hasCursor ? (hasItem ? InventoryAction.PICKUP_HALF : InventoryAction.NOTHING)
                    : !hasItem || fits ? InventoryAction.PLACE_ONE
                    : item.isSimilar(cursor) ? InventoryAction.NOTHING : InventoryAction.SWAP_WITH_CURSOR;
            // Every click type other than LEFT and RIGHT is treated here as a shift click,
            // including DROP, NUMBER_KEY and DOUBLE_CLICK. The game gives those their own actions
            // instead, such as dropping a stack, a hotbar swap or collecting to the cursor.
            default -> hasItem ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.NOTHING;
        };
    }

    private void apply(InventoryAction action, Inventory inv, int slot, Inventory other) {
        ItemStack item = inv.getItem(slot);
        switch (action) {
            case PICKUP_ALL -> {
                cursor = item.clone();
                inv.setItem(slot, null);
            }
            case PICKUP_HALF -> {
                int take = (item.getAmount() + 1) / 2;
                cursor = withAmount(item, take);
                inv.setItem(slot, withAmount(item, item.getAmount() - take));
            }
            case PLACE_ALL, PLACE_SOME, PLACE_ONE -> {
                int have = empty(item) ? 0 : item.getAmount();
                int room = cursor.getType().getMaxStackSize() - have;
                int moved = Math.min(action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount(), room);
                inv.setItem(slot, withAmount(cursor, have + moved));
                cursor = withAmount(cursor, cursor.getAmount() - moved);
            }
            case SWAP_WITH_CURSOR -> {
                ItemStack held = cursor;
                cursor = item.clone();
                inv.setItem(slot, held);
            }
            case MOVE_TO_OTHER_INVENTORY -> inv.setItem(slot, store(item.clone(), other));
            default -> { }
        }
    }

    /** A drag of the stack over the raw slots, an even share in each; applied unless cancelled. */
    boolean drag(ItemStack stack, Set<Integer> raws) {
        View v = requireView();
        int top = v.getTopInventory().getSize();
        if (raws.isEmpty() || stack.getAmount() < raws.size()) throw new IllegalArgumentException("Need at least one item per slot");
        for (int raw : raws) if (raw < 0 || raw >= top + 36) throw new IllegalArgumentException("No slot " + raw);
        returnCursor();
        cursor = stack.clone();
        InventoryDragEvent event = new InventoryDragEvent(v, new LinkedHashSet<>(raws));
        server.pluginManager().callEvent(event);
        if (!event.isCancelled()) {
            int share = stack.getAmount() / raws.size();
            for (int raw : raws) {
                Inventory inv = raw < top ? v.getTopInventory() : inventory;
                int slot = raw < top ? raw : raw - top < 27 ? raw - top + 9 : raw - top - 27;
                ItemStack there = inv.getItem(slot);
                if (!empty(there) && !there.isSimilar(cursor)) continue;
                int have = empty(there) ? 0 : there.getAmount();
                int moved = Math.min(share, cursor.getType().getMaxStackSize() - have);
                inv.setItem(slot, withAmount(cursor, have + moved));
                cursor = withAmount(cursor, cursor.getAmount() - moved);
            }
        }
        returnCursor();
        return !event.isCancelled();
    }

    /** put: the stack is taken in hand and placed with a left click; what is left in hand goes back to the inventory. */
    boolean put(int raw, ItemStack stack) {
        requireView();
        returnCursor();
        cursor = stack.clone();
        boolean done = click(raw, ClickType.LEFT);
        returnCursor();
        return done;
    }

    private View requireView() {
        if (view == null) throw new IllegalStateException(name + " has no menu open");
        return view;
    }

    private void returnCursor() {
        if (empty(cursor)) return;
        ItemStack left = store(cursor, inventory);
        cursor = null;
        if (left != null) server.out("* " + name + " dropped " + describe(left) + " (inventory full)");
    }

    /** Moves the stack into the inventory (similar stacks first, then empty slots); returns what did not fit. */
    private ItemStack store(ItemStack stack, Inventory into) {
        List<Integer> order = new ArrayList<>();
        if (into == inventory) {
            for (int i = 8; i >= 0; i--) order.add(i);
            for (int i = 35; i >= 9; i--) order.add(i);
        } else {
            for (int i = 0; i < into.getSize(); i++) order.add(i);
        }
        int left = stack.getAmount(), max = stack.getType().getMaxStackSize();
        for (boolean merging : new boolean[] {true, false}) {
            for (int i : order) {
                ItemStack there = into.getItem(i);
                if (left == 0 || (merging ? empty(there) || !there.isSimilar(stack) : !empty(there))) continue;
                int have = empty(there) ? 0 : there.getAmount();
                int moved = Math.min(left, max - have);
                if (moved <= 0) continue;
                into.setItem(i, withAmount(stack, have + moved));
                left -= moved;
            }
        }
        return left == 0 ? null : withAmount(stack, left);
    }

    private static ItemStack withAmount(ItemStack stack, int amount) {
        if (amount <= 0) return null;
        ItemStack copy = stack.clone();
        copy.setAmount(amount);
        return copy;
    }

    @Override
    public String toString() { return name; }
}
