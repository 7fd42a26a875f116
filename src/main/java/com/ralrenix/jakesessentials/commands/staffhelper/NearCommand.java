/*
 * Lists the players in the command source's level who lie within a radius of either the source's
 * position or coordinates given as an argument. The list is sorted nearest first. Players are left
 * out if they are vanished and the caller lacks the see-vanished permission. A player caller is
 * also left out of the search around their own position. The output is a header, then one line per
 * match showing the distance, where clicking the name copies that player's coordinates.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.VanishManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class NearCommand {
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        // The radius cannot be negative. The optional cords argument replaces the source position
        // as the centre.
        return Commands.m_82127_("near")
                .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.near"))
                .then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(0))
                        .executes(ctx -> execute(ctx, DoubleArgumentType.getDouble(ctx, "radius"), null))
                        .then(Commands.m_82129_("cords", Vec3Argument.m_120841_())
                                .executes(ctx -> execute(ctx, DoubleArgumentType.getDouble(ctx, "radius"), Vec3Argument.m_120844_(ctx, "cords")))));
    }

    private static int execute(CommandContext<CommandSourceStack> ctx, double radius, Vec3 customCoords) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        Vec3 startPoint;
        
        // A null customCoords means the cords argument was absent, so the search centres on the
        // source's own position.
        if (customCoords != null) {
            startPoint = customCoords;
        } else {
            startPoint = src.m_81371_();
        }
        
        // Only players in the same level as the source are considered.
        List<ServerPlayer> players = src.m_81372_().m_6907_();
        List<ServerPlayer> nearbyPlayers = new ArrayList<>();

        boolean canSeeVanished = Permissions.check(src, "jakesessentials.staffhelper.vanish.cansee", 2);

        for (ServerPlayer p : players) {
            // The caller is skipped only when searching around themselves. With explicit
            // coordinates, a player caller can appear in their own results.
            if (customCoords == null && src.m_81373_() instanceof ServerPlayer && p.m_20148_().equals(src.m_81373_().m_20148_())) {
                continue;
            }

            if (VanishManager.isVanished(p.m_20148_()) && !canSeeVanished) {
                continue;
            }

            double distance = p.m_20182_().m_82554_(startPoint);
            if (distance <= radius) {
                nearbyPlayers.add(p);
            }
        }

        // Distances are recomputed inside the comparator, which sorts nearest first.
        nearbyPlayers.sort((p1, p2) -> Double.compare(p1.m_20182_().m_82554_(startPoint), p2.m_20182_().m_82554_(startPoint)));

        String posStr = String.format("%.1f, %.1f, %.1f", startPoint.f_82479_, startPoint.f_82480_, startPoint.f_82481_);

        // An empty result still returns 1, with the header and a "No players found" line.
        if (nearbyPlayers.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("§6=== Players within §e" + radius + " §6blocks of §e[" + posStr + "] §6===\n§cNo players found."), false);
            return 1;
        }

        src.m_288197_(() -> Component.m_237113_("§6=== Players within §e" + radius + " §6blocks of §e[" + posStr + "] §6==="), false);

        for (ServerPlayer p : nearbyPlayers) {
            double distance = p.m_20182_().m_82554_(startPoint);
            String name = p.m_7755_().getString();
            String coordsStr = String.format("%.1f, %.1f, %.1f", p.m_20185_(), p.m_20186_(), p.m_20189_());
            // The copied text is space-separated, while the hover shows the coordinates
            // comma-separated.
            String copyCoordsStr = String.format("%.1f %.1f %.1f", p.m_20185_(), p.m_20186_(), p.m_20189_());

            Component playerComponent = Component.m_237113_("§7- §e" + name)
                    .m_130938_(style -> style
                            .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, copyCoordsStr))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§6Coordinates: §e" + coordsStr + "\n§bClick to copy to clipboard")))
                    )
                    .m_7220_(Component.m_237113_(String.format(" §7(§a%.1fm§7)", distance)));

            src.m_288197_(() -> playerComponent, false);
        }

        return 1;
    }
}
