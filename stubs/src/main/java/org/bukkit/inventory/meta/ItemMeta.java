// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta (stubs/: only the members asLiteTeam and the host call).
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemFlag;

public interface ItemMeta {
    Component displayName();
    void displayName(Component name);
    List<Component> lore();
    void lore(List<? extends Component> lore);
    void addItemFlags(ItemFlag... flags);
}
