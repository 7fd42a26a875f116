// Stand-in for Minecraft's GameProfileArgument: players by name, online or known to the server.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class GameProfileArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType UNKNOWN = new SimpleCommandExceptionType(new LiteralMessage("Unknown player"));

    public static GameProfileArgument m_94584_() {
        return new GameProfileArgument();
    }

    public static Collection<GameProfile> m_94590_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        EntitySelector selector = ctx.getArgument(name, EntitySelector.class);
        if (!selector.text().startsWith("@")) {
            GameProfile profile = ctx.getSource().m_81377_().m_129927_().m_10996_(selector.text()).orElseThrow(UNKNOWN::create);
            return List.of(profile);
        }
        List<GameProfile> profiles = new ArrayList<>();
        for (ServerPlayer player : selector.m_121166_(ctx.getSource())) profiles.add(player.m_36316_());
        return profiles;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        return EntityArgument.m_91470_().parse(reader);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> ctx, SuggestionsBuilder builder) {
        // Only online names are suggested; vanilla also offers selectors such as @a.
        return ctx.getSource() instanceof SharedSuggestionProvider source ? SharedSuggestionProvider.m_82970_(source.m_5982_(), builder) : Suggestions.empty();
    }
}
