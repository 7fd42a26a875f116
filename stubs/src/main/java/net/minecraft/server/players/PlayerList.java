// Stand-in for Minecraft's PlayerList: joins, leaves, lookups, broadcasts, ops, bans, respawns
// and the players' saved state (world/playerdata/<uuid>.dat as SNBT).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundScreenPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final UserBanList bans;

    public PlayerList(MinecraftServer server) {
        this.server = server;
        this.bans = new UserBanList(server.m_6237_().toPath().resolve("banned-players.json"));
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public ServerPlayer m_11259_(UUID uuid) {
        return players.stream().filter(p -> p.m_20148_().equals(uuid)).findFirst().orElse(null);
    }

    public ServerPlayer m_11255_(String name) {
        return players.stream().filter(p -> p.m_36316_().getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public String[] m_11291_() {
        return players.stream().map(p -> p.m_36316_().getName()).toArray(String[]::new);
    }

    public UserBanList m_11295_() {
        return bans;
    }

    /** The reason a profile may not join, or null. */
    public Component m_6418_(GameProfile profile) {
        // Only the user ban list is checked here; the real PlayerList also refuses IP-banned
        // players, players missing from an enforced whitelist and joins past the player limit, and
        // builds its ban message from translatable components rather than this English text.
        UserBanListEntry ban = bans.m_11388_(profile);
        if (ban == null) return null;
        String text = "You are banned from this server.\nReason: " + ban.m_10962_();
        if (ban.m_10961_() != null) text += "\nYour ban will be removed on " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ban.m_10961_());
        return Component.m_237113_(text);
    }

    /** As the real server: saved state, join message, tab lists, level, then PlayerLoggedInEvent. */
    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        server.m_129927_().m_10991_(player.m_36316_());
        load(player);
        new ServerGamePacketListenerImpl(server, connection, player);
        broadcastSystemMessage(Component.m_237110_("multiplayer.player.joined", player.m_5446_()).m_130940_(ChatFormatting.YELLOW), false);
        players.add(player);
        m_11268_(ClientboundPlayerInfoUpdatePacket.m_247122_(List.of(player)));
        player.f_8906_.send(ClientboundPlayerInfoUpdatePacket.m_247122_(players));
        player.m_284548_().addEntity(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** PlayerLoggedOutEvent first, then saving, removal from the level and the tab lists. */
    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        if (player.f_36096_ != player.f_36095_) player.m_9230_();
        save(player);
        player.m_142687_();
        players.remove(player);
        m_11268_(new ClientboundPlayerInfoRemovePacket(List.of(player.m_20148_())));
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        m_240416_(message, overlay);
    }

    public void m_240416_(Component message, boolean overlay) {
        server.m_213846_(message);
        for (ServerPlayer player : new ArrayList<>(players)) player.m_240418_(message, overlay);
    }

    public void m_11268_(Packet<?> packet) {
        for (ServerPlayer player : new ArrayList<>(players)) player.f_8906_.send(packet);
    }

    /** Back at the world spawn with full health after death. */
    public ServerPlayer m_11236_(ServerPlayer player) {
        // The real PlayerList builds a new ServerPlayer on respawn, places it at its bed or
        // respawn anchor when it has one, and returns that new object; this stub revives the same
        // player at the overworld spawn and returns it.
        ServerLevel overworld = server.m_129783_();
        BlockPos spawn = overworld.m_220360_();
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20);
        // The respawned player starts with the abilities of its game mode, as a new player would.
        player.m_150110_().f_35936_ = player.m_7500_() || player.m_5833_();
        player.m_150110_().f_35935_ = player.m_5833_();
        player.m_6885_();
        player.m_8999_(overworld, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0, 0);
        player.f_8906_.send(new ClientboundScreenPacket("respawned"));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        return player;
    }

    public void tick() {
        for (ServerPlayer player : new ArrayList<>(players)) player.m_8119_();
    }

    public void saveAll() {
        players.forEach(this::save);
    }

    private Path dataFile(ServerPlayer player) {
        return server.m_129843_(LevelResource.f_78175_).resolve(player.m_20148_() + ".dat");
    }

    private void save(ServerPlayer player) {
        // The real server writes these files as gzip-compressed binary NBT holding the player's
        // full entity data, so a file written by one cannot be read by the other.
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128359_("Pos", player.m_20185_() + "," + player.m_20186_() + "," + player.m_20189_() + "," + player.m_146908_() + "," + player.m_146909_());
        tag.m_128359_("GameMode", player.f_8941_.m_9290_().m_46405_());
        tag.m_128405_("XpTotal", player.f_36079_);
        tag.m_128405_("MayFly", player.m_150110_().f_35936_ ? 1 : 0);
        tag.m_128365_("Inventory", saveItems(player.m_150109_()));
        tag.m_128365_("EnderItems", saveItems(player.m_36327_()));
        try {
            Files.createDirectories(dataFile(player).getParent());
            Files.writeString(dataFile(player), tag.toString());
        } catch (IOException e) {
            throw new IllegalStateException("Could not save player data", e);
        }
    }

    private static ListTag saveItems(Container container) {
        ListTag list = new ListTag();
        for (int i = 0; i < container.m_6643_(); i++) {
            if (container.m_8020_(i).m_41619_()) continue;
            CompoundTag item = container.m_8020_(i).m_41739_(new CompoundTag());
            item.m_128405_("Slot", i);
            list.add(item);
        }
        return list;
    }

    private static void loadItems(Container container, ListTag list) {
        for (int i = 0; i < list.size(); i++) container.m_6836_(list.m_128728_(i).m_128451_("Slot"), ItemStack.m_41712_(list.m_128728_(i)));
    }

    /** A new player stands at the world spawn; a returning one where they left. */
    private void load(ServerPlayer player) {
        BlockPos spawn = server.m_129783_().m_220360_();
        player.m_6034_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);
        if (!Files.exists(dataFile(player))) return;
        try {
            CompoundTag tag = TagParser.m_129359_(Files.readString(dataFile(player)));
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(tag.m_128461_("Dimension"))));
            String[] pos = tag.m_128461_("Pos").split(",");
            if (level != null) player.m_284127_(level);
            player.m_6034_(Double.parseDouble(pos[0]), Double.parseDouble(pos[1]), Double.parseDouble(pos[2]));
            player.m_146922_(Float.parseFloat(pos[3]));
            player.m_146926_(Float.parseFloat(pos[4]));
            player.f_8941_.set(GameType.m_46400_(tag.m_128461_("GameMode")));
            player.f_36079_ = tag.m_128451_("XpTotal");
            player.m_150110_().f_35936_ = tag.m_128451_("MayFly") == 1 || player.m_7500_() || player.m_5833_();
            loadItems(player.m_150109_(), tag.m_128437_("Inventory", 10));
            loadItems(player.m_36327_(), tag.m_128437_("EnderItems", 10));
        } catch (Exception e) {
            throw new IllegalStateException("Could not load player data", e);
        }
    }
}
