// Stand-in for Minecraft's Player: profile, inventory, ender chest, food, abilities, experience, menus.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();
    private final FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    public final InventoryMenu f_36095_ = new InventoryMenu(inventory);
    public AbstractContainerMenu f_36096_ = f_36095_;
    public int f_36078_;
    public int f_36079_;
    private Component displayname;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level, 20);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public PlayerEnderChestContainer m_36327_() {
        return enderChest;
    }

    public FoodData m_36324_() {
        return foodData;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    @Override
    public ItemStack m_21205_() {
        return inventory.m_36056_();
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(profile.getName());
    }

    /** As Forge does: the name passes PlayerEvent.NameFormat once, until refreshDisplayName. */
    @Override
    public Component m_5446_() {
        if (displayname == null) {
            PlayerEvent.NameFormat event = new PlayerEvent.NameFormat(this, m_7755_());
            MinecraftForge.EVENT_BUS.post(event);
            displayname = event.getDisplayname();
        }
        return displayname;
    }

    public void refreshDisplayName() {
        displayname = null;
    }

    public abstract boolean m_7500_();

    public abstract boolean m_5833_();

    /**
     * The level here is floor(sqrt(total / 2)), so 50 points give level 5; Minecraft instead
     * spends points against a per-level cost and keeps a progress fraction.
     */
    public void m_6756_(int points) {
        f_36079_ += points;
        f_36078_ = (int) Math.floor(Math.sqrt(f_36079_ / 2.0));
    }

    public void m_20095_() {
    }

    public void m_6885_() {
    }

    public void m_5661_(Component message, boolean actionBar) {
    }

    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public OptionalInt m_5893_(MenuProvider provider) {
        return OptionalInt.empty();
    }

    public void m_6915_() {
        f_36096_ = f_36095_;
    }
}
