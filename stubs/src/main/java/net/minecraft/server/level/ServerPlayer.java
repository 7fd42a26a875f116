// Stand-in for Minecraft's ServerPlayer: a connected player, its game mode, messages, menus and moves.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundEffectPacket;
import net.minecraft.network.protocol.game.ClientboundScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Game mode, menus, moves between levels and death are handled in reduced form, and each reaches
 * the client only as a chat, screen or effect packet on f_8906_.
 */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl f_8906_;
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode();
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public MinecraftServer m_20194_() {
        return server;
    }

    public void m_284127_(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) level;
    }

    @Override
    public boolean m_7500_() {
        return f_8941_.m_9290_() == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    public boolean m_143403_(GameType type) {
        if (f_8941_.m_9290_() == type) return false;
        // Unlike Forge's server, no PlayerChangeGameModeEvent is posted and no game-event packet
        // is sent; only the abilities follow the new mode.
        f_8941_.set(type);
        m_150110_().f_35936_ = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        m_150110_().f_35935_ = type == GameType.SPECTATOR || (m_150110_().f_35935_ && m_150110_().f_35936_);
        m_6885_();
        return true;
    }

    @Override
    public void m_6885_() {
        f_8906_.send(new ClientboundScreenPacket("abilities: " + (m_150110_().f_35936_ ? "may fly" : "may not fly")
                + (m_150110_().f_35935_ ? ", flying" : "")));
    }

    @Override
    public void m_213846_(Component message) {
        m_240418_(message, false);
    }

    public void m_240418_(Component message, boolean overlay) {
        if (f_8906_ != null) f_8906_.send(new ClientboundSystemChatPacket(message, overlay));
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        m_240418_(message, actionBar);
    }

    @Override
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
        f_8906_.send(new ClientboundEffectPacket("sound", sound.m_11660_().toString(), m_20183_().m_123341_(), m_20183_().m_123342_(), m_20183_().m_123343_()));
    }

    @Override
    public boolean m_20310_(int level) {
        return server.m_129944_(m_36316_()) >= level;
    }

    @Override
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, m_20182_(), m_284548_(), server.m_129944_(m_36316_()), m_7755_().getString(), m_5446_(), server, this);
    }

    /** As Forge does: the tab-list name passes PlayerEvent.TabListNameFormat (null keeps the plain name). */
    public Component m_8957_() {
        PlayerEvent.TabListNameFormat event = new PlayerEvent.TabListNameFormat(this);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getDisplayName();
    }

    /** Moves the player, between levels too (which fires PlayerChangedDimensionEvent). */
    public void m_8999_(ServerLevel target, double x, double y, double z, float yaw, float pitch) {
        ServerLevel from = m_284548_();
        m_146922_(yaw);
        m_146926_(pitch);
        if (target == from) {
            m_6034_(x, y, z);
            return;
        }
        from.removeEntity(this);
        level = target;
        m_6034_(x, y, z);
        target.addEntity(this);
        // No respawn or position packet reaches the client, unlike the real teleport.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this));
    }

    public OptionalInt m_5893_(MenuProvider provider) {
        if (f_36096_ != f_36095_) m_6915_();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, m_150109_(), this);
        // A spectator gets no "cannot open" message here, unlike the real server.
        if (menu == null) return OptionalInt.empty();
        f_8906_.send(new ClientboundScreenPacket("opened " + Connection.show(provider.m_5446_())));
        f_36096_ = menu;
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void m_6915_() {
        f_8906_.send(new ClientboundScreenPacket("closed screen"));
        m_9230_();
    }

    public void m_9230_() {
        AbstractContainerMenu menu = f_36096_;
        menu.m_6877_(this);
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, menu));
        f_36096_ = f_36095_;
    }

    /** One tick of the player, between Forge's PlayerTickEvent START and END; a menu no longer valid closes. */
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        f_19797_++;
        if (!f_36096_.m_6875_(this)) m_6915_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    /** After LivingDeathEvent: the inventory drops where the player died, the death is announced. */
    @Override
    protected void dropAllDeathLoot(DamageSource source) {
        // No keepInventory or showDeathMessages rule is checked and no LivingDropsEvent fires;
        // each non-empty slot becomes one item entity at the exact death spot.
        server.m_6846_().m_240416_(source.m_6157_(this), false);
        for (int i = 0; i < m_150109_().m_6643_(); i++) {
            ItemStack stack = m_150109_().m_8016_(i);
            if (!stack.m_41619_()) level.m_7967_(new ItemEntity(level, m_20185_(), m_20186_(), m_20189_(), stack));
        }
        f_36079_ = 0;
        f_36078_ = 0;
    }

    /** The client respawns at once. */
    @Override
    protected void afterDeath(DamageSource source) {
        dead = false;
        server.m_6846_().m_11236_(this);
    }
}
