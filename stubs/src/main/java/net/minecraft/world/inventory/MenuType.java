// Stand-in for Minecraft's MenuType: the chest-like menu kinds (ChestMenu takes the rows).
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> f_39957_ = new MenuType<>();
    public static final MenuType<ChestMenu> f_39959_ = new MenuType<>();
    public static final MenuType<ChestMenu> f_39960_ = new MenuType<>();
    public static final MenuType<ChestMenu> f_39962_ = new MenuType<>();

    private MenuType() {
    }
}
