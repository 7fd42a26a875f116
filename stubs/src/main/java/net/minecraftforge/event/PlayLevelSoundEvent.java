// Stand-in for Forge's PlayLevelSoundEvent: a sound about to be played at an entity or a place.
package net.minecraftforge.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class PlayLevelSoundEvent extends Event {
    /**
     * Only the level is kept; Forge's event also carries sound, source, volume and pitch, which
     * listeners may change.
     */
    private final Level level;

    public PlayLevelSoundEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public static class AtEntity extends PlayLevelSoundEvent {
        private final Entity entity;

        public AtEntity(Entity entity) {
            super(entity.m_9236_());
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }
    }

    public static class AtPosition extends PlayLevelSoundEvent {
        private final Vec3 position;

        public AtPosition(Level level, Vec3 position) {
            super(level);
            this.position = position;
        }

        public Vec3 getPosition() {
            return position;
        }
    }
}
