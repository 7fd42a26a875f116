// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which op level,
// and where its feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private static final SimpleCommandExceptionType NOT_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel, String textName,
            Component displayName, MinecraftServer server, Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public Entity m_81373_() {
        return entity;
    }

    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw NOT_PLAYER.create();
    }

    public String m_81368_() {
        return textName;
    }

    public Component m_81357_() {
        return displayName;
    }

    public ServerLevel m_81372_() {
        return level;
    }

    public Vec3 m_81371_() {
        return position;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** Feedback to the source; with broadcast, also "[name: text]" to the other ops and the log. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        // Always delivers the feedback, whereas Minecraft first checks that the source accepts
        // success messages and that the stack is not silent.
        source.m_213846_(text);
        if (!broadcastToAdmins) return;
        // Skips Minecraft's checks of the source's admin setting and the feedback and logging game
        // rules, and names the sender by text name where Minecraft uses the display name.
        Component notice = Component.m_237110_("chat.type.admin", textName, text).m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player != source && player.m_20310_(2)) player.m_213846_(notice);
        }
        if (source != server) server.m_213846_(notice);
    }

    public void m_81352_(Component message) {
        // Always sends, whereas Minecraft first checks that the source accepts failure messages
        // and that the stack is not silent.
        source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }

    public Collection<String> getOnlinePlayerNames() {
        return new ArrayList<>(Arrays.asList(server.m_6846_().m_11291_()));
    }

    @Override
    public Collection<String> m_5982_() {
        return getOnlinePlayerNames();
    }
}
