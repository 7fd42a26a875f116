// Stand-in for Minecraft's LivingEntity: health, hurting and dying with Forge's hurt/death events.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class LivingEntity extends Entity {
    private float health;
    private final float maxHealth;
    protected boolean dead;

    public LivingEntity(EntityType<?> type, Level level, float maxHealth) {
        super(type, level);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0, Math.min(health, maxHealth));
    }

    public float m_21233_() {
        return maxHealth;
    }

    /**
     * Always the empty stack in this stub; Minecraft's LivingEntity returns whatever is held in
     * the main hand.
     */
    public ItemStack m_21205_() {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6084_() {
        return !removed && health > 0;
    }

    /** Damage passes through LivingHurtEvent; reaching zero health dies. */
    public boolean m_6469_(DamageSource source, float amount) {
        if (dead) return false;
        LivingHurtEvent event = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        m_21153_(health - event.getAmount());
        if (health <= 0) m_6667_(source);
        return true;
    }

    /** LivingDeathEvent comes first and can prevent the death; then drops, then removal. */
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            if (health <= 0) health = 1;
            return;
        }
        dead = true;
        dropAllDeathLoot(source);
        afterDeath(source);
    }

    /**
     * Empty in this stub, so a death drops nothing; Minecraft's version drops loot, equipment and
     * experience.
     */
    protected void dropAllDeathLoot(DamageSource source) {
    }

    protected void afterDeath(DamageSource source) {
        m_142687_();
    }
}
