// Stand-in for Paper's org.bukkit.inventory.ItemStack (stubs/: only the members asLiteTeam and the host call).
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack implements Cloneable {
    /** Names and lore are kept in the bytes as legacy text with hex colours. */
    private static final LegacyComponentSerializer TEXT = LegacyComponentSerializer.builder()
            .character(LegacyComponentSerializer.SECTION_CHAR).hexColors().useUnusualXRepeatedCharacterHexFormat().build();
    private static final int FORMAT = 1;

    private final Material type;
    private int amount;
    private Meta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    /** A copy of the meta (null for air); changes show only after setItemMeta. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.copy() : type == Material.PLAYER_HEAD ? new Skull() : new Meta();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : ((Meta) itemMeta).copy();
        return true;
    }

    /** This item's data components are not modelled by the stand-in: nothing to unset. */
    public void unsetData(DataComponentType type) {
    }

    /** Same type and meta; the amounts may differ. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(getItemMeta(), other.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.copy();
        return copy;
    }

    /**
     * Writes its own stream in place of Paper's item data: format number, type name, amount,
     * whether meta is present, then name, lore, flag names and a head owner's UUID; bytes made by
     * Paper cannot be read here, nor these by Paper.
     */
    public byte[] serializeAsBytes() {
        if (type.isAir() || amount <= 0) throw new IllegalArgumentException("Cannot serialize an empty item");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(FORMAT);
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeBoolean(meta != null);
            if (meta != null) {
                out.writeUTF(meta.name == null ? "" : "+" + TEXT.serialize(meta.name));
                out.writeInt(meta.lore.size());
                for (Component line : meta.lore) out.writeUTF(TEXT.serialize(line));
                out.writeInt(meta.flags.size());
                for (ItemFlag flag : meta.flags) out.writeUTF(flag.name());
                UUID owner = meta instanceof Skull skull ? skull.owner : null;
                out.writeUTF(owner == null ? "" : owner.toString());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            // Only format 1 is accepted; Paper also upgrades item bytes written by older game
            // versions.
            if (in.readInt() != FORMAT) throw new IllegalArgumentException("Unknown item format");
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            if (in.readBoolean()) {
                Meta meta = item.type == Material.PLAYER_HEAD ? new Skull() : new Meta();
                String name = in.readUTF();
                meta.name = name.isEmpty() ? null : TEXT.deserialize(name.substring(1));
                for (int i = in.readInt(); i > 0; i--) meta.lore.add(TEXT.deserialize(in.readUTF()));
                for (int i = in.readInt(); i > 0; i--) meta.flags.add(ItemFlag.valueOf(in.readUTF()));
                String owner = in.readUTF();
                if (meta instanceof Skull skull && !owner.isEmpty()) skull.owner = UUID.fromString(owner);
                item.meta = meta;
            }
            return item;
        } catch (IOException e) {
            throw new IllegalArgumentException("Bad item bytes", e);
        }
    }

    /**
     * Holds just a display name, lore, flags and, for heads, an owner UUID; Paper's meta carries
     * more, such as enchantments, which are neither kept here nor written to bytes.
     */
    private static class Meta implements ItemMeta {
        Component name;
        final List<Component> lore = new ArrayList<>();
        final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

        @Override public Component displayName() { return name; }
        @Override public void displayName(Component name) { this.name = name; }
        @Override public List<Component> lore() { return lore.isEmpty() ? null : new ArrayList<>(lore); }

        @Override
        public void lore(List<? extends Component> lines) {
            lore.clear();
            if (lines != null) lore.addAll(lines);
        }

        @Override public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }

        Meta copy() {
            Meta copy = this instanceof Skull skull ? new Skull(skull.owner) : new Meta();
            copy.name = name;
            copy.lore.addAll(lore);
            copy.flags.addAll(flags);
            return copy;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Meta m && m.getClass() == getClass() && Objects.equals(name, m.name)
                    && lore.equals(m.lore) && flags.equals(m.flags)
                    && (!(m instanceof Skull s) || Objects.equals(s.owner, ((Skull) this).owner));
        }

        @Override
        public int hashCode() { return Objects.hash(name, lore, flags); }
    }

    private static final class Skull extends Meta implements SkullMeta {
        UUID owner;

        Skull() {}

        Skull(UUID owner) { this.owner = owner; }

        @Override
        public boolean setOwningPlayer(OfflinePlayer player) {
            // Only the UUID is kept; Paper keeps the player's profile, name included.
            owner = player == null ? null : player.getUniqueId();
            return true;
        }
    }
}
