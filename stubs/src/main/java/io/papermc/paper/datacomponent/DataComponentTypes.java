// Stand-in for Paper's io.papermc.paper.datacomponent.DataComponentTypes (stubs/: only the constants asLiteTeam uses).
package io.papermc.paper.datacomponent;

public final class DataComponentTypes {
    public static final DataComponentType OMINOUS_BOTTLE_AMPLIFIER = new DataComponentType() {};

    private DataComponentTypes() {}
}
