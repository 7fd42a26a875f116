// Stand-in for Minecraft's dedicated server start (the host's part): a run folder with config/ and
// world/, the mod loaded by the stand-in FML, a 20-per-second tick, and lines on standard input:
//   join <name> | leave <name> | <name>: <chat or /command> | /<command> or <command> (console)
//   <name> move|break|use|hit <x> <y> <z> | <name> place <block> <x> <y> <z>
//   <name> click <slot> [right|shift] | <name> close | <name> show | wait <seconds>
// Everything a player receives is printed as "[name] text", console output as "[console] text".
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.server.permission.PermissionAPI;

public class Main {
    private final MinecraftServer server;
    private final Consumer<String> out;
    private final Thread thread;

    private Main(MinecraftServer server, Consumer<String> out) {
        this.server = server;
        this.out = out;
        this.thread = new Thread(this::run, "Server thread");
        server.setServerThread(thread);
    }

    public static void main(String[] args) throws IOException {
        // A server's log shows INFO lines, as the real one does.
        System.setProperty("log4j2.level", System.getProperty("log4j2.level", "INFO"));
        Main main = start(Path.of(args.length > 0 ? args[0] : "run"), System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; main.server.m_129918_() && (line = in.readLine()) != null; ) {
            main.input(line);
        }
        main.stop();
        // As the real server does, the process ends here even if mods left threads running.
        System.exit(0);
    }

    /** Loads the mod, builds the server and its commands, posts ServerStartingEvent and starts ticking. */
    public static Main start(Path runDir, Consumer<String> out) throws IOException {
        Files.createDirectories(runDir.resolve("world"));
        ModLoader.loadMods(runDir);
        MinecraftServer server = new MinecraftServer(runDir.toFile(), out);
        server.startCommands();
        PermissionAPI.initializePermissionAPI();
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        Main main = new Main(server, out);
        main.thread.start();
        out.accept("[console] Done! Type a line, e.g. \"join Alice\".");
        return main;
    }

    public MinecraftServer server() {
        return server;
    }

    private void run() {
        long next = System.nanoTime();
        while (server.m_129918_()) {
            server.m_5705_();
            // After slow ticks the following ones run back to back until the schedule is met,
            // however far behind; Minecraft instead drops the backlog with a "Can't keep up"
            // warning once it is more than two seconds behind.
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer player : new ArrayList<>(server.m_6846_().m_11314_())) {
            // A literal text is sent here, while Minecraft sends the translatable
            // multiplayer.disconnect.server_shutdown message.
            player.f_8906_.m_9942_(Component.m_237113_("Server closed"));
        }
        server.m_6846_().saveAll();
        out.accept("[console] Stopped");
    }

    /** Stops the server (if a stop command has not already) and waits for it. */
    public void stop() {
        server.m_7570_(false);
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Handles one line on the server thread and returns when it is done; "wait" sleeps here. */
    public void input(String line) {
        line = line.trim();
        if (line.isEmpty()) return;
        if (line.startsWith("wait ")) {
            try {
                Thread.sleep((long) (Double.parseDouble(line.substring(5).trim()) * 1000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        if (!server.m_129918_()) return;
        String command = line;
        CompletableFuture<Void> done = new CompletableFuture<>();
        server.execute(() -> {
            try {
                handle(command);
            } catch (RuntimeException e) {
                out.accept("[console] Error: " + e);
            } finally {
                done.complete(null);
            }
        });
        done.join();
    }

    private void handle(String line) {
        String[] words = line.split(" ");
        if (words[0].equals("join") && words.length == 2) {
            join(words[1]);
            return;
        }
        if (words[0].equals("leave") && words.length == 2) {
            ServerPlayer player = server.m_6846_().m_11255_(words[1]);
            if (player == null) out.accept("[console] " + words[1] + " is not online");
            else {
                player.f_8906_.f_9742_.m_129507_(Component.m_237113_("Left the game"));
                player.f_8906_.onDisconnect(Component.m_237113_("Left the game"));
            }
            return;
        }
        int colon = line.indexOf(": ");
        ServerPlayer chatter = colon > 0 ? server.m_6846_().m_11255_(line.substring(0, colon)) : null;
        if (chatter != null && line.substring(0, colon).indexOf(' ') < 0) {
            String text = line.substring(colon + 2);
            if (text.startsWith("/")) chatter.f_8906_.handleChatCommand(new ServerboundChatCommandPacket(text.substring(1)));
            else chatter.f_8906_.handleChat(new ServerboundChatPacket(text));
            return;
        }
        ServerPlayer actor = words.length >= 2 ? server.m_6846_().m_11255_(words[0]) : null;
        if (actor != null && act(actor, words)) return;
        server.m_129892_().m_230957_(server.m_129893_(), line);
    }

    private void join(String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        // The new login is refused here, while Minecraft disconnects the player already online
        // with this message and lets the new one join.
        if (server.m_6846_().m_11255_(name) != null) {
            out.accept("[" + name + "] Disconnected: You logged in from another location");
            return;
        }
        Component refused = server.m_6846_().m_6418_(profile);
        if (refused != null) {
            out.accept("[" + name + "] Disconnected: " + Connection.show(refused));
            return;
        }
        server.m_6846_().placeNewPlayer(new Connection(name, out), new ServerPlayer(server, server.m_129783_(), profile));
    }

    /** A player's action line; false when the words are not one. */
    private boolean act(ServerPlayer player, String[] words) {
        try {
            switch (words[1]) {
                case "move" -> {
                    player.m_6034_(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                    player.m_5496_(SoundEvents.f_12089_.m_203334_());
                }
                case "break" -> breakBlock(player, pos(words, 2));
                case "place" -> place(player, words[2], pos(words, 3));
                case "use" -> use(player, pos(words, 2));
                case "hit" -> hit(player, pos(words, 2));
                case "click" -> {
                    // As the real server does, a click on a menu that is no longer valid is ignored.
                    ClickType type = words.length > 3 && words[3].equals("shift") ? ClickType.QUICK_MOVE : ClickType.PICKUP;
                    if (player.f_36096_.m_6875_(player)) player.f_36096_.m_150399_(Integer.parseInt(words[2]), words.length > 3 && words[3].equals("right") ? 1 : 0, type, player);
                }
                case "close" -> player.m_6915_();
                case "show" -> show(player);
                default -> {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static BlockPos pos(String[] words, int at) {
        return new BlockPos(Integer.parseInt(words[at]), Integer.parseInt(words[at + 1]), Integer.parseInt(words[at + 2]));
    }

    /** A left click starts breaking (LeftClickBlock can stop it); BreakEvent comes before the block goes. */
    private void breakBlock(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.m_284548_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_() || MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos))) return;
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) return;
        // Breaking is instant and drops nothing here, while in survival Minecraft takes time set
        // by hardness and drops the block's loot.
        level.m_46597_(pos, Blocks.f_50016_.m_49966_());
        level.m_6263_(player, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                SoundEvents.f_12377_.m_203334_(), SoundSource.BLOCKS, 1, 1);
    }

    /** The block is set, then EntityPlaceEvent; a cancelled placement puts the old block back. */
    private void place(ServerPlayer player, String id, BlockPos pos) {
        Block block = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(id));
        if (block == null) {
            out.accept("[console] Unknown block " + id);
            return;
        }
        ServerLevel level = player.m_284548_();
        BlockState old = level.m_8055_(pos);
        // No held item is needed or used up, while Minecraft places only from a held block item
        // and uses one up outside creative.
        level.m_46597_(pos, block.m_49966_());
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, block.m_49966_(), player))) {
            level.m_46597_(pos, old);
        }
    }

    /** A right click (RightClickBlock can stop it); a chest opens its 27 slots. */
    private void use(ServerPlayer player, BlockPos pos) {
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, pos))) return;
        BlockEntity chest = player.m_284548_().m_7702_(pos);
        // Any block entity at the spot opens as a chest here, while Minecraft opens the menu that
        // the block itself provides.
        if (chest != null) {
            player.m_5893_(new SimpleMenuProvider((id, inv, p) -> ChestMenu.m_39237_(id, inv, chest.items), Component.m_237113_("Chest")));
        }
    }

    /** A left click at a block: a living entity standing there is attacked, else LeftClickBlock. */
    private void hit(ServerPlayer player, BlockPos pos) {
        for (Entity entity : new ArrayList<>(player.m_284548_().entities())) {
            if (entity != player && entity instanceof LivingEntity living && entity.m_20183_().equals(pos)) {
                // The damage is fixed at 5 and no AttackEntityEvent is posted, while in Minecraft
                // the damage comes from the player's attack damage (1 with an empty hand) and
                // Forge posts that event first.
                living.m_6469_(new DamageSource("player", player), 5);
                return;
            }
        }
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos));
    }

    private void show(ServerPlayer player) {
        String prefix = "[" + player.m_36316_().getName() + "] show: ";
        out.accept(prefix + String.format("at %.1f %.1f %.1f in %s, %s, health %.0f, food %d", player.m_20185_(), player.m_20186_(),
                player.m_20189_(), player.m_9236_().m_46472_().m_135782_(), player.f_8941_.m_9290_().m_46405_(),
                player.m_21223_(), player.m_36324_().m_38702_()));
        out.accept(prefix + "tab list " + player.f_8906_.f_9742_.tabNames());
        out.accept(prefix + "sees " + player.f_8906_.f_9742_.entities.values());
        out.accept(prefix + "inventory " + items(player.f_36095_));
        if (player.f_36096_ != player.f_36095_) out.accept(prefix + "menu " + items(player.f_36096_));
    }

    private static List<String> items(AbstractContainerMenu menu) {
        List<String> items = new ArrayList<>();
        for (Slot slot : menu.f_38839_) {
            if (!slot.m_7993_().m_41619_()) items.add(slot.f_40219_ + "=" + slot.m_7993_() + describe(slot));
        }
        return items;
    }

    private static String describe(Slot slot) {
        var tag = slot.m_7993_().m_41783_();
        return tag != null && tag.m_128469_("display").m_128441_("Name") ? " \"" + slot.m_7993_().m_41786_().getString().replaceAll("§.", "") + "\"" : "";
    }
}
