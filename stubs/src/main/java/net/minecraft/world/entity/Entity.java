// Stand-in for Minecraft's Entity: id, UUID, level, position, rotation and name.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity implements CommandSource {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    private final EntityType<?> type;
    protected UUID uuid = UUID.randomUUID();
    protected Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    protected boolean removed;
    public int f_19797_;
    public boolean f_19864_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int m_19879_() {
        return id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    public MinecraftServer m_20194_() {
        return level == null ? null : level.m_7654_();
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    public double m_20275_(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20280_(Entity other) {
        return m_20275_(other.x, other.y, other.z);
    }

    /** Motion is not simulated here; setting it is accepted. */
    public void m_20334_(double dx, double dy, double dz) {
    }

    public boolean m_6084_() {
        return !removed;
    }

    public boolean m_213877_() {
        return removed;
    }

    public void m_142687_() {
        removed = true;
        if (level instanceof ServerLevel serverLevel) serverLevel.removeEntity(this);
    }

    public boolean m_8077_() {
        // Always false here, and the custom name below is always null; in the real Entity both
        // report a custom name that can be set on the entity.
        return false;
    }

    public Component m_7770_() {
        return null;
    }

    public Component m_7755_() {
        return Component.m_237113_(type.displayName());
    }

    public Component m_5446_() {
        return m_7755_();
    }

    @Override
    public void m_213846_(Component message) {
    }

    public boolean m_20310_(int level) {
        return false;
    }

    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, m_20182_(), (ServerLevel) level, 0, m_7755_().getString(), m_5446_(), m_20194_(), this);
    }

    /** Plays a sound made by this entity to the players near it. */
    public void m_5496_(SoundEvent sound) {
        if (level instanceof ServerLevel serverLevel) serverLevel.playEntitySound(this, sound);
    }

    public void m_8119_() {
        // The real tick runs the entity's base tick, which also handles fire, portals and water,
        // besides counting ticks; here only the counter moves.
        f_19797_++;
    }
}
