/*
 * Records player interactions (block actions, container item transactions and mob kills) as rows
 * of one SQLite table and reads them back as colour-coded chat lines. init must run first: it
 * opens the shared static connection and creates the table. Every writer and reader returns early
 * while that connection is null. Writes and purges are queued on one background thread, so they
 * run one at a time in submission order, while the two query methods run on the caller's thread.
 * close waits for the queue to drain before closing the connection.
 */
package com.ralrenix.jakesessentials.interactionlogs;

import com.ralrenix.jakesessentials.JakesEssentials;
import com.ralrenix.jakesessentials.LoggingConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class InteractionLogManager {
    
    /**
     * Stays null when logging is disabled or the driver fails to load, and null is what every
     * other method checks to skip work.
     */
    private static Connection connection;
    // A single thread executor to handle DB writes asynchronously, off the server thread
    private static final ExecutorService ASYNC_EXECUTOR = Executors.newSingleThreadExecutor();

    public static void init(MinecraftServer server) {
        // Returning here leaves the connection null, so with the flag off no file is created and
        // all later log and query calls are no-ops.
        if (!LoggingConfig.COMMON.interactionLoggingEnabled.get()) return;

        try {
            // Load SQLite Driver
            Class.forName("org.sqlite.JDBC", true, InteractionLogManager.class.getClassLoader());

            // Create setup directory
            File dir = new File(server.m_6237_(), "config/JakesEssentials");
            // mkdirs also creates missing parent folders, and its boolean result is not checked.
            if (!dir.exists()) dir.mkdirs();

            File dbFile = new File(dir, "interaction_logs.db");
            String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();

            connection = DriverManager.getConnection(url);

            // Create Table
            try (Statement stmt = connection.createStatement()) {
                // IF NOT EXISTS keeps rows from earlier runs across restarts. nbt_data is the only
                // nullable column, and amount holds a stack count or 1.
                String createInteractionsTable = "CREATE TABLE IF NOT EXISTS interactions (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "timestamp INTEGER NOT NULL," +
                        "player_uuid TEXT NOT NULL," +
                        "player_name TEXT NOT NULL," +
                        "action_type TEXT NOT NULL," +
                        "dimension TEXT NOT NULL," +
                        "x INTEGER NOT NULL," +
                        "y INTEGER NOT NULL," +
                        "z INTEGER NOT NULL," +
                        "target_id TEXT NOT NULL," +
                        "amount INTEGER NOT NULL," +
                        "nbt_data TEXT" +
                        ");";
                stmt.execute(createInteractionsTable);
            }

            JakesEssentials.LOGGER.info("[JakesEssentials] Interaction Logging SQLite Database Initialized.");
            
            // Auto-purge old logs
            int purgeDays = LoggingConfig.COMMON.interactionLogRetentionDays.get();
            // A retention of 0 or less turns purging off; a positive value only queues the delete,
            // so init returns before rows are removed.
            if (purgeDays > 0) {
                purgeOldLogs(purgeDays);
            }

        } catch (Exception e) {
            // Errors are logged and not rethrown, so server startup continues without interaction
            // logging.
            JakesEssentials.LOGGER.error("[JakesEssentials] Failed to initialize Interaction Logging database!", e);
        }
    }

    /**
     * Asynchronously logs a block interaction
     */
    public static void logBlockAction(Player player, BlockPos pos, Level level, Block block, String actionType, CompoundTag nbtData) {
        // Both the config flag and a live connection are required, so flipping the flag off at
        // runtime stops new writes immediately.
        if (!LoggingConfig.COMMON.interactionLoggingEnabled.get() || connection == null) return;

        // Player, level and registry values are read here, before queuing. The timestamp therefore
        // marks when the action happened rather than when the background thread writes it.
        final long timestamp = System.currentTimeMillis();
        final String uuid = player.m_20148_().toString();
        final String name = player.m_7755_().getString();
        final String dim = level.m_46472_().m_135782_().toString();
        
        // Extract Block Identifier (e.g. minecraft:diamond_ore)
        ResourceLocation blockLoc = BuiltInRegistries.f_256975_.m_7981_(block);
        // A block with no registry key is stored as "unknown", because target_id is NOT NULL.
        final String targetId = blockLoc != null ? blockLoc.toString() : "unknown";
        
        // NBT is kept as its text form; passing null leaves the column as SQL NULL.
        final String nbtString = nbtData != null ? nbtData.toString() : null;

        // The insert runs later on the single writer thread, so a failure there is only logged and
        // the caller never sees it.
        ASYNC_EXECUTOR.execute(() -> {
            String sql = "INSERT INTO interactions(timestamp, player_uuid, player_name, action_type, dimension, x, y, z, target_id, amount, nbt_data) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setLong(1, timestamp);
                pstmt.setString(2, uuid);
                pstmt.setString(3, name);
                pstmt.setString(4, actionType);
                pstmt.setString(5, dim);
                pstmt.setInt(6, pos.m_123341_());
                pstmt.setInt(7, pos.m_123342_());
                pstmt.setInt(8, pos.m_123343_());
                pstmt.setString(9, targetId);
                pstmt.setInt(10, 1); // Block actions always count as 1
                pstmt.setString(11, nbtString);
                pstmt.executeUpdate();
            } catch (Exception e) {
                JakesEssentials.LOGGER.error("[JakesEssentials] Failed to log interaction!", e);
            }
        });
    }

    /**
     * Asynchronously logs a Container Item Transaction
     */
    public static void logItemTransaction(Player player, BlockPos pos, Level level, ItemStack item, String actionType) {
        if (!LoggingConfig.COMMON.interactionLoggingEnabled.get() || connection == null) return;

        final long timestamp = System.currentTimeMillis();
        final String uuid = player.m_20148_().toString();
        final String name = player.m_7755_().getString();
        final String dim = level.m_46472_().m_135782_().toString();
        
        // Container logs key on the item's registry id rather than a block, so rows from both
        // sources share one target_id column.
        ResourceLocation itemLoc = BuiltInRegistries.f_257033_.m_7981_(item.m_41720_());
        final String targetId = itemLoc != null ? itemLoc.toString() : "unknown";
        
        final CompoundTag tag = item.m_41783_();
        final String nbtString = tag != null ? tag.toString() : null;
        // A stack of 16 stores amount 16, which the query methods later print as " x16".
        final int amount = item.m_41613_(); // Stack count

        ASYNC_EXECUTOR.execute(() -> {
            String sql = "INSERT INTO interactions(timestamp, player_uuid, player_name, action_type, dimension, x, y, z, target_id, amount, nbt_data) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setLong(1, timestamp);
                pstmt.setString(2, uuid);
                pstmt.setString(3, name);
                pstmt.setString(4, actionType);
                pstmt.setString(5, dim);
                pstmt.setInt(6, pos.m_123341_());
                pstmt.setInt(7, pos.m_123342_());
                pstmt.setInt(8, pos.m_123343_());
                pstmt.setString(9, targetId);
                pstmt.setInt(10, amount);
                pstmt.setString(11, nbtString);
                pstmt.executeUpdate();
            } catch (Exception e) {
                JakesEssentials.LOGGER.error("[JakesEssentials] Failed to log container transaction!", e);
            }
        });
    }

    /**
     * Asynchronously logs a Mob Kill
     */
    public static void logMobKill(Player player, BlockPos pos, Level level, String mobName) {
        // Mob kills always store action_type MOB_KILL, the caller's mobName as target_id, and
        // amount 1.
        if (!LoggingConfig.COMMON.interactionLoggingEnabled.get() || connection == null) return;

        final long timestamp = System.currentTimeMillis();
        final String uuid = player.m_20148_().toString();
        final String name = player.m_7755_().getString();
        final String dim = level.m_46472_().m_135782_().toString();

        ASYNC_EXECUTOR.execute(() -> {
            String sql = "INSERT INTO interactions(timestamp, player_uuid, player_name, action_type, dimension, x, y, z, target_id, amount, nbt_data) VALUES(?,?,?,?,?,?,?,?,?,?,?)";
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setLong(1, timestamp);
                pstmt.setString(2, uuid);
                pstmt.setString(3, name);
                pstmt.setString(4, "MOB_KILL");
                pstmt.setString(5, dim);
                pstmt.setInt(6, pos.m_123341_());
                pstmt.setInt(7, pos.m_123342_());
                pstmt.setInt(8, pos.m_123343_());
                pstmt.setString(9, mobName);
                pstmt.setInt(10, 1);
                pstmt.setString(11, null); // No NBT for mob kills
                pstmt.executeUpdate();
            } catch (Exception e) {
                JakesEssentials.LOGGER.error("[JakesEssentials] Failed to log mob kill!", e);
            }
        });
    }

    public static void purgeOldLogs(int daysOld) {
        if (connection == null) return;

        // The cast to long keeps the milliseconds from overflowing an int. For example, 30 days is
        // 30 × 86,400,000 = 2,592,000,000 ms, which is above the int maximum. A 7-day setting
        // gives a cutoff 604,800,000 ms before now.
        long cutoffTimestamp = System.currentTimeMillis() - ((long) daysOld * 24 * 60 * 60 * 1000L);
        
        // Queued behind any earlier writes, so rows inserted before this call are also subject to
        // the cutoff when they are older.
        ASYNC_EXECUTOR.execute(() -> {
            String sql = "DELETE FROM interactions WHERE timestamp < ?";
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setLong(1, cutoffTimestamp);
                int deleted = pstmt.executeUpdate();
                JakesEssentials.LOGGER.info("[JakesEssentials] Purged {} old interaction logs.", deleted);
            } catch (Exception e) {
                JakesEssentials.LOGGER.error("[JakesEssentials] Failed to purge old interaction logs!", e);
            }
        });
    }

    /**
     * Runs synchronously and returns an empty list when the database is unavailable or the query
     * fails. Each string is a ready-to-send chat line, newest first.
     */
    public static List<String> getLogsForLocationRadius(String dimension, int x, int y, int z, int radius, long timeMs, int limit) {
        List<String> results = new ArrayList<>();
        if (connection == null) return results;

        long minTimestamp = 0;
        // With timeMs of 0 or less the lower bound stays 0, which matches every row, so there is
        // no time filter.
        if (timeMs > 0) {
            minTimestamp = System.currentTimeMillis() - timeMs;
        }

        // Bounding box query around the given position
        String sql = "SELECT * FROM interactions WHERE dimension = ? AND x >= ? AND x <= ? AND y >= ? AND y <= ? AND z >= ? AND z <= ? AND timestamp >= ? ORDER BY timestamp DESC LIMIT ?";
        
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, dimension);
            // The bounds are inclusive, so this selects a cube and not a sphere. For example,
            // x=100 with radius=5 matches x from 95 to 105, eleven columns wide.
            pstmt.setInt(2, x - radius);
            pstmt.setInt(3, x + radius);
            pstmt.setInt(4, y - radius);
            pstmt.setInt(5, y + radius);
            pstmt.setInt(6, z - radius);
            pstmt.setInt(7, z + radius);
            pstmt.setLong(8, minTimestamp);
            // LIMIT applies after ORDER BY timestamp DESC, so a small limit keeps the most recent
            // matches.
            pstmt.setInt(9, limit);

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    long ts = rs.getLong("timestamp");
                    String pName = rs.getString("player_name");
                    String action = rs.getString("action_type");
                    String target = rs.getString("target_id");
                    int amt = rs.getInt("amount");
                    int rx = rs.getInt("x");
                    int ry = rs.getInt("y");
                    int rz = rs.getInt("z");
                    
                    // MM/dd HH:mm has no year and uses the server's default time zone.
                    String timeStr = new SimpleDateFormat("MM/dd HH:mm").format(new Date(ts));
                    String resultStr;
                    // With radius 0 every row is at the queried block, so coordinates are left
                    // out; wider searches append them to tell rows apart.
                    if (radius == 0) {
                        resultStr = "§8[" + timeStr + "] §e" + pName + " §7" + action + " §a" + target + (amt > 1 ? " x" + amt : "");
                    } else {
                        resultStr = "§8[" + timeStr + "] §e" + pName + " §7" + action + " §a" + target + (amt > 1 ? " x" + amt : "") + " §8@ (" + rx + "," + ry + "," + rz + ")";
                    }
                    results.add(resultStr);
                }
            }
        } catch (Exception e) {
            JakesEssentials.LOGGER.error("[JakesEssentials] Failed to fetch logs for location", e);
        }
        return results;
    }
    
    /**
     * Matches the name stored when the action was logged, so rows made under a player's earlier
     * name are not found by their current one.
     */
    public static List<String> getLogsForPlayer(String playerName, int limit) {
        List<String> results = new ArrayList<>();
        if (connection == null) return results;

        // LOWER on both sides makes the match case-insensitive, so "Steve" and "steve" return the
        // same rows.
        String sql = "SELECT * FROM interactions WHERE LOWER(player_name) = LOWER(?) ORDER BY timestamp DESC LIMIT ?";
        
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, playerName);
            pstmt.setInt(2, limit);

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    long ts = rs.getLong("timestamp");
                    String action = rs.getString("action_type");
                    String target = rs.getString("target_id");
                    int amt = rs.getInt("amount");
                    int x = rs.getInt("x");
                    int y = rs.getInt("y");
                    int z = rs.getInt("z");
                    
                    String timeStr = new SimpleDateFormat("MM/dd HH:mm").format(new Date(ts));
                    // Lines always include coordinates, since a player's rows can come from
                    // anywhere; unlike the location query, the player name is omitted.
                    results.add("§8[" + timeStr + "] §7" + action + " §a" + target + (amt > 1 ? " x" + amt : "") + " §8@ (" + x + "," + y + "," + z + ")");
                }
            }
        } catch (Exception e) {
            JakesEssentials.LOGGER.error("[JakesEssentials] Failed to fetch logs for player", e);
        }
        return results;
    }

    /**
     * Call this only after logging has stopped. The executor thread is not shut down here, only
     * the connection is closed.
     */
    public static void close() {
        if (connection != null) {
            try {
                // The executor is single-threaded, so the empty task cannot run until every
                // earlier task has finished, and get() blocks the caller until then.
                ASYNC_EXECUTOR.submit(() -> {}).get(); // waits for the writes queued before the close
                connection.close();
            } catch (Exception e) {
                JakesEssentials.LOGGER.error("[JakesEssentials] Failed to close SQLite connection!", e);
            }
        }
    }

    /**
     * Exposes the shared connection to other code; it can be null if init was skipped or failed.
     */
    public static Connection getConnection() {
        return connection;
    }
}
