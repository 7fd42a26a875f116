// Stand-in for Minecraft's BlockPosArgument: block coordinates "x y z" (or "~").
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static BlockPosArgument m_118239_() {
        return new BlockPosArgument();
    }

    public static BlockPos m_118242_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        Vec3 pos = ctx.getArgument(name, Coordinates.class).m_119568_(ctx.getSource());
        return BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        // Minecraft parses '^' input as LocalCoordinates, else WorldCoordinates; this stub hands
        // all input to Coordinates.parse.
        return Coordinates.parse(reader, true);
    }
}
