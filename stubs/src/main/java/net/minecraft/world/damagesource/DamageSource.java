// Stand-in for Minecraft's DamageSource: what caused damage, and the death message it gives.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSource {
    private final String type;
    private final Entity attacker;

    public DamageSource(String type, Entity attacker) {
        this.type = type;
        this.attacker = attacker;
    }

    public Entity m_7639_() {
        return attacker;
    }

    /**
     * The real class gives a translatable "death.attack" message for the damage type; this stub
     * builds plain English text for three cases only.
     */
    public Component m_6157_(LivingEntity victim) {
        String name = victim.m_5446_().getString();
        if (attacker != null) return Component.m_237113_(name + " was slain by " + attacker.m_5446_().getString());
        return Component.m_237113_(switch (type) {
            case "genericKill" -> name + " was killed";
            case "fall" -> name + " hit the ground too hard";
            default -> name + " died";
        });
    }
}
