// Stand-in for Paper's io.papermc.paper.datacomponent.DataComponentType (stubs/: a key asLiteTeam hands to ItemStack.unsetData).
package io.papermc.paper.datacomponent;

public interface DataComponentType {
}
