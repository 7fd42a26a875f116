// Stand-in for Minecraft's MenuType: the chest-like menu sizes.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> f_39957_ = new MenuType<>(1);
    public static final MenuType<ChestMenu> f_39958_ = new MenuType<>(2);
    public static final MenuType<ChestMenu> f_39959_ = new MenuType<>(3);
    public static final MenuType<ChestMenu> f_39960_ = new MenuType<>(4);
    public static final MenuType<ChestMenu> f_39961_ = new MenuType<>(5);
    public static final MenuType<ChestMenu> f_39962_ = new MenuType<>(6);

    public final int rows;

    private MenuType(int rows) {
        this.rows = rows;
    }
}
