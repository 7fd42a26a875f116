// Stand-in for Minecraft's ServerLevel: a flat dimension with placed/broken blocks, chests,
// entities, particles and sounds sent to nearby players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.protocol.game.ClientboundEffectPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;

/**
 * Blocks come from fixed layers by height plus a map of changes, with no lighting, block updates
 * or neighbour notices, and m_46597_ always returns true.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final int minY;
    private final Block[] layers;
    private final BlockPos spawn;
    private final Map<BlockPos, BlockState> changed = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    /** layers: the blocks from minY upwards; everything above them is air (a nether also gets a bedrock roof at 127). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int minY, BlockPos spawn, Block... layers) {
        super(dimension);
        this.server = server;
        this.minY = minY;
        this.spawn = spawn;
        this.layers = layers;
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) chunkSource.load((spawn.m_123341_() >> 4) + x, (spawn.m_123343_() >> 4) + z);
        }
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public int m_141937_() {
        return minY;
    }

    public BlockPos m_220360_() {
        return spawn;
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        return players;
    }

    public List<Entity> entities() {
        return entities;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = changed.get(pos);
        if (state != null) return state;
        int index = pos.m_123342_() - minY;
        if (m_46472_() == f_46429_ && pos.m_123342_() == 127) return Blocks.f_50752_.m_49966_();
        return index >= 0 && index < layers.length ? layers[index].m_49966_() : Blocks.f_50016_.m_49966_();
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    @Override
    public boolean m_46597_(BlockPos pos, BlockState state) {
        changed.put(pos, state);
        blockEntities.remove(pos);
        if (state.m_60734_().container) blockEntities.put(pos, new BlockEntity(pos, state));
        return true;
    }

    @Override
    public boolean m_7967_(Entity entity) {
        // No EntityJoinLevelEvent is posted here, so no listener can cancel the spawn, unlike
        // Forge's real level.
        addEntity(entity);
        return true;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
        chunkSource.load(entity.m_20183_().m_123341_() >> 4, entity.m_20183_().m_123343_() >> 4);
        chunkSource.f_8325_.addEntity(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
        chunkSource.f_8325_.removeEntity(entity);
    }

    public void tick() {
        // Only the single chunk under each player is loaded, not a view-distance square.
        for (ServerPlayer player : m_6907_()) {
            chunkSource.load(player.m_20183_().m_123341_() >> 4, player.m_20183_().m_123343_() >> 4);
        }
        chunkSource.f_8325_.m_140421_();
    }

    public int m_8767_(SimpleParticleType particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        BlockPos at = BlockPos.m_274561_(x, y, z);
        for (ServerPlayer player : m_6907_()) {
            if (player.m_20275_(x, y, z) < 32 * 32) {
                player.f_8906_.send(new ClientboundEffectPacket("particles " + count, particle.id(), at.m_123341_(), at.m_123342_(), at.m_123343_()));
            }
        }
        // Returns the requested count, whereas the real level returns how many players were sent
        // the particles.
        return count;
    }

    /** A sound at a place: PlayLevelSoundEvent.AtPosition first, then the players within 16 blocks. */
    @Override
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        PlayLevelSoundEvent event = new PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z));
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        // Volume, pitch and source are dropped; the real level reaches 16 blocks times the volume
        // when the volume is above 1, while here the reach is always 16.
        sendSound(except, x, y, z, sound);
    }

    /** A sound an entity makes: PlayLevelSoundEvent.AtEntity first; the entity itself does not hear it. */
    public void playEntitySound(Entity entity, SoundEvent sound) {
        PlayLevelSoundEvent event = new PlayLevelSoundEvent.AtEntity(entity);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        sendSound(entity instanceof Player p ? p : null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), sound);
    }

    private void sendSound(Player except, double x, double y, double z, SoundEvent sound) {
        BlockPos at = BlockPos.m_274561_(x, y, z);
        for (ServerPlayer player : m_6907_()) {
            if (player != except && player.m_20275_(x, y, z) < 16 * 16) {
                player.f_8906_.send(new ClientboundEffectPacket("sound", sound.m_11660_().toString(), at.m_123341_(), at.m_123342_(), at.m_123343_()));
            }
        }
    }
}
