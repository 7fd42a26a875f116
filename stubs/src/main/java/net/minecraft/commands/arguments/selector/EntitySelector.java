// Stand-in for Minecraft's EntitySelector: a player name or @a/@p/@s/@r, resolved when run.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    public static final SimpleCommandExceptionType NO_PLAYERS = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));

    private final String text;

    public EntitySelector(String text) {
        this.text = text;
    }

    public List<ServerPlayer> m_121166_(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> online = new ArrayList<>(source.m_81377_().m_6846_().m_11314_());
        List<ServerPlayer> found = switch (text) {
            case "@a" -> online;
            case "@s" -> source.m_230896_() == null ? List.of() : List.of(source.m_230896_());
            case "@r" -> online.isEmpty() ? List.of() : List.of(online.get((int) (Math.random() * online.size())));
            case "@p" -> online.stream().min(Comparator.comparingDouble(p -> p.m_20182_().m_82557_(source.m_81371_()))).map(List::of).orElse(List.of());
            default -> {
                // Only an online name matches; vanilla also accepts a UUID.
                ServerPlayer player = source.m_81377_().m_6846_().m_11255_(text);
                yield player == null ? List.of() : List.of(player);
            }
        };
        if (found.isEmpty()) throw NO_PLAYERS.create();
        return found;
    }

    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
        return m_121166_(source).get(0);
    }

    public String text() {
        return text;
    }
}
