// Stand-in for Minecraft's WorldBorder: size of the playable area, centred on 0, 0.
package net.minecraft.world.level.border;

public class WorldBorder {
    private double size = 59999968;

    public double m_6347_() {
        return 0;
    }

    public double m_6345_() {
        return 0;
    }

    public double m_61959_() {
        return size;
    }

    public void m_61917_(double size) {
        this.size = size;
    }
}
