// Stand-in for Minecraft's WorldBorder: centre and size of the playable area.
package net.minecraft.world.level.border;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 59999968;

    public double m_6347_() {
        return centerX;
    }

    public double m_6345_() {
        return centerZ;
    }

    public double m_61959_() {
        return size;
    }

    public void m_61949_(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void m_61917_(double size) {
        this.size = size;
    }
}
