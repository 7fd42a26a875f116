// Stand-in for Minecraft's Coordinates: three numbers, each absolute or relative ("~") to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class Coordinates {
    private static final SimpleCommandExceptionType INCOMPLETE = new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));

    private final double[] values = new double[3];
    private final boolean[] relative = new boolean[3];

    static Coordinates parse(StringReader reader, boolean integers) throws CommandSyntaxException {
        Coordinates c = new Coordinates();
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw INCOMPLETE.createWithContext(reader);
                reader.skip();
            }
            // Only '~' is relative; vanilla also reads local '^' coordinates, relative to the
            // source's facing.
            if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                c.relative[i] = true;
                if (reader.canRead() && reader.peek() != ' ') c.values[i] = reader.readDouble();
            } else if (!reader.canRead() || reader.peek() == ' ') {
                throw INCOMPLETE.createWithContext(reader);
            } else {
                c.values[i] = integers ? reader.readInt() : reader.readDouble();
            }
        }
        return c;
    }

    public Vec3 m_119568_(CommandSourceStack source) {
        Vec3 base = source.m_81371_();
        return new Vec3(value(0, base.f_82479_), value(1, base.f_82480_), value(2, base.f_82481_));
    }

    private double value(int i, double base) {
        return relative[i] ? base + values[i] : values[i];
    }
}
