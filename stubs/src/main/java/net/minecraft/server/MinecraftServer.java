// Stand-in for Minecraft's MinecraftServer: three flat levels, players, commands, ops, the task
// queue and the 20-per-second tick with Forge's ServerTickEvent around it. Its console output
// goes to the given printer as "[console] text".
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * The constructor builds three flat levels and puts two mobs in the overworld instead of loading a
 * saved world; ticks do no autosaving, and ops are reduced to a set of UUIDs.
 */
public class MinecraftServer implements CommandSource, Executor {
    private final File serverDir;
    private final Path worldDir;
    private final Consumer<String> out;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Set<String> ops = new LinkedHashSet<>();
    private final GameProfileCache profileCache;
    private final PlayerList playerList;
    private Commands commands;
    private Thread serverThread;
    private volatile boolean running = true;
    private int tickCount;

    public MinecraftServer(File serverDir, Consumer<String> out) {
        this.serverDir = serverDir;
        this.worldDir = serverDir.toPath().resolve("world");
        this.out = out;
        this.profileCache = new GameProfileCache(serverDir.toPath().resolve("usercache.json"));
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_, -64, new BlockPos(0, -60, 0),
                Blocks.f_50752_, Blocks.f_50493_, Blocks.f_50493_, Blocks.f_50440_));
        levels.put(Level.f_46429_, new ServerLevel(this, Level.f_46429_, 0, new BlockPos(0, 32, 0),
                Collections.nCopies(32, Blocks.f_50134_).toArray(new Block[0])));
        levels.put(Level.f_46430_, new ServerLevel(this, Level.f_46430_, 0, new BlockPos(100, 49, 0),
                Collections.nCopies(49, Blocks.f_50259_).toArray(new Block[0])));
        ServerLevel overworld = m_129783_();
        for (EntityType<?> type : List.of(EntityType.f_20557_, EntityType.f_20501_)) {
            Mob mob = new Mob(type, overworld);
            mob.m_6034_(type == EntityType.f_20557_ ? 5.5 : -5.5, -60, 5.5);
            overworld.addEntity(mob);
        }
        this.playerList = new PlayerList(this);
        loadOps();
    }

    /** Builds the command tree (posting RegisterCommandsEvent); the server then runs ticks. */
    public void startCommands() {
        this.commands = new Commands();
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public File m_6237_() {
        return serverDir;
    }

    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.m_78187_()).normalize();
    }

    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    public Commands m_129892_() {
        return commands;
    }

    public GameProfileCache m_129927_() {
        return profileCache;
    }

    public CommandSourceStack m_129893_() {
        ServerLevel overworld = m_129783_();
        return new CommandSourceStack(this, Vec3.m_82539_(overworld.m_220360_()), overworld, 4, "Server", Component.m_237113_("Server"), this, null);
    }

    @Override
    public void m_213846_(Component message) {
        out.accept("[console] " + Connection.show(message));
    }

    public int m_129944_(GameProfile profile) {
        // Any op gets level 4 here, while the real server uses the level stored in that op's
        // entry.
        return ops.contains(profile.getId().toString()) ? 4 : 0;
    }

    public boolean setOp(GameProfile profile, boolean op) {
        boolean changed = op ? ops.add(profile.getId().toString()) : ops.remove(profile.getId().toString());
        try {
            // This writes a plain JSON array of UUID strings, unlike the real ops.json, whose
            // entries carry uuid, name, level and a player-limit flag.
            Files.writeString(serverDir.toPath().resolve("ops.json"), new Gson().toJson(ops));
        } catch (IOException e) {
            throw new IllegalStateException("Could not write ops.json", e);
        }
        return changed;
    }

    private void loadOps() {
        Path file = serverDir.toPath().resolve("ops.json");
        try {
            if (Files.exists(file)) ops.addAll(new Gson().<Collection<String>>fromJson(Files.readString(file), new TypeToken<Collection<String>>() { }.getType()));
        } catch (IOException e) {
            throw new IllegalStateException("Could not read ops.json", e);
        }
    }

    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    /** On the server thread a task runs at once; from elsewhere it waits for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (m_18695_()) task.run();
        else tasks.add(task);
    }

    public void setServerThread(Thread thread) {
        this.serverThread = thread;
    }

    /** One tick: ServerTickEvent START, queued tasks, levels, players, ServerTickEvent END. */
    public void m_5705_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        tickCount++;
        // Queued tasks are drained inside the tick, between START and the levels, whereas the real
        // server runs them in its loop between ticks.
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        levels.values().forEach(ServerLevel::tick);
        playerList.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    public boolean m_129918_() {
        return running;
    }

    /**
     * The wait flag is ignored; the real halt joins the server thread when it is true.
     */
    public void m_7570_(boolean wait) {
        running = false;
    }
}
