// Stand-in for Minecraft's ChunkMap entity tracking: which players' clients see which entities.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.world.entity.Entity;

/**
 * Each tracked entity keeps the players it is shown to and sends add or remove packets when that
 * set changes; range is one fixed 160-block sphere, unlike the real tracker's per-type range
 * capped by view distance and measured horizontally.
 */
public class ChunkMap {
    private static final double RANGE = 160;

    private final ServerLevel level;
    private final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public void addEntity(Entity entity) {
        entityMap.put(entity.m_19879_(), new TrackedEntity(entity));
        m_140421_();
    }

    public void removeEntity(Entity entity) {
        TrackedEntity tracked = entityMap.remove(entity.m_19879_());
        if (tracked != null) {
            for (ServerPlayer viewer : new ArrayList<>(tracked.seenBy)) tracked.m_140485_(viewer);
        }
        if (entity instanceof ServerPlayer player) {
            for (TrackedEntity other : entityMap.values()) other.m_140485_(player);
        }
    }

    /** Each tick every tracked entity is checked against every player of the level. */
    public void m_140421_() {
        for (TrackedEntity tracked : new ArrayList<>(entityMap.values())) {
            for (ServerPlayer player : level.m_6907_()) tracked.updatePlayer(player);
        }
    }

    public class TrackedEntity {
        final Entity f_140472_;
        final Set<ServerPlayer> seenBy = new HashSet<>();

        TrackedEntity(Entity entity) {
            this.f_140472_ = entity;
        }

        public void m_140485_(ServerPlayer player) {
            if (seenBy.remove(player)) player.f_8906_.send(new ClientboundRemoveEntitiesPacket(f_140472_.m_19879_()));
        }

        public void m_140497_(ServerPlayer player) {
            updatePlayer(player);
        }

        public void updatePlayer(ServerPlayer player) {
            if (player == f_140472_) return;
            boolean inRange = player.m_9236_() == f_140472_.m_9236_() && player.m_20280_(f_140472_) <= RANGE * RANGE;
            if (inRange && seenBy.add(player)) {
                player.f_8906_.send(new ClientboundAddEntityPacket(f_140472_.m_19879_(), f_140472_.m_7755_().getString()));
            } else if (!inRange) {
                m_140485_(player);
            }
        }
    }
}
