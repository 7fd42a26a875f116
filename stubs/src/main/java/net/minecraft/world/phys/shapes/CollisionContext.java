// Stand-in for Minecraft's CollisionContext: who asks for a collision shape.
package net.minecraft.world.phys.shapes;

public class CollisionContext {
    private static final CollisionContext EMPTY = new CollisionContext();

    public static CollisionContext m_82749_() {
        return EMPTY;
    }
}
