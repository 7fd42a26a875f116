/*
 * Records player deaths in a SQLite file and reads them back for display. init opens one shared
 * JDBC connection and creates the deaths table. The other methods return early, null or an empty
 * list while that connection is null. logDeath and purgeOldLogs queue their writes on a
 * single-thread executor, off the caller's thread, while the two read methods query on the
 * caller's thread. close drains the queue before closing the connection.
 */
package com.ralrenix.jakesessentials.deathhistory;

import com.ralrenix.jakesessentials.JakesEssentials;
import com.ralrenix.jakesessentials.LoggingConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class DeathHistoryManager {
    /**
     * Null until init opens it, and stays null when logging is disabled or the connection cannot
     * be opened; the read, write and close methods check it.
     */
    private static Connection connection;

    /**
     * One row as callers need it. inventoryNbt is null for entries from getDeathsForPlayer and for
     * rows with no stored inventory text. playerName holds the name the caller passed, not the
     * stored spelling.
     */
    public static class DeathRecord {
        public final int id;
        public final String playerName;
        public final String causeOfDeath;
        public final int xpTotal;
        public final CompoundTag inventoryNbt;

        public DeathRecord(int id, String playerName, String cause, int xp, CompoundTag nbt) {
            this.id = id;
            this.playerName = playerName;
            this.causeOfDeath = cause;
            this.xpTotal = xp;
            this.inventoryNbt = nbt;
        }
    }

    /**
     * A single worker runs queued writes one at a time in submission order. close relies on this,
     * because an empty task it submits can only finish after every task queued earlier.
     */
    private static final ExecutorService ASYNC_EXECUTOR = Executors.newSingleThreadExecutor();

    public static void init(MinecraftServer server) {
        if (!LoggingConfig.COMMON.deathHistoryLoggingEnabled.get()) return;

        try {
            // Loading the driver class through this class's loader with initialization registers
            // it with DriverManager before getConnection is called.
            Class.forName("org.sqlite.JDBC", true, DeathHistoryManager.class.getClassLoader());

            // The database lives at config/JakesEssentials/death_history.db under the directory
            // the server call returns.
            File dir = new File(server.m_6237_(), "config/JakesEssentials");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File dbFile = new File(dir, "death_history.db");
            String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();
            
            connection = DriverManager.getConnection(url);

            try (Statement stmt = connection.createStatement()) {
                // timestamp holds epoch milliseconds, which purgeOldLogs compares against, and id
                // is the number getDeathRecord looks up. inventory_nbt is the only column allowed
                // to be null. IF NOT EXISTS keeps existing rows across restarts.
                String createTable = "CREATE TABLE IF NOT EXISTS deaths (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "timestamp INTEGER NOT NULL," +
                        "player_uuid TEXT NOT NULL," +
                        "player_name TEXT NOT NULL," +
                        "cause_of_death TEXT NOT NULL," +
                        "dimension TEXT NOT NULL," +
                        "x INTEGER NOT NULL," +
                        "y INTEGER NOT NULL," +
                        "z INTEGER NOT NULL," +
                        "xp_total INTEGER NOT NULL," +
                        "inventory_nbt TEXT" +
                        ");";
                stmt.execute(createTable);
            }

            JakesEssentials.LOGGER.info("[JakesEssentials] Death History SQLite Database Initialized.");

            // Remove records older than the configured retention period
            int purgeDays = LoggingConfig.COMMON.deathHistoryRetentionDays.get();
            // A retention of 0 or less keeps every record.
            if (purgeDays > 0) {
                purgeOldLogs(purgeDays);
            }

        } catch (Exception e) {
            // Failures are logged rather than thrown, so server startup continues without death
            // logging if no connection was made.
            JakesEssentials.LOGGER.error("[JakesEssentials] Failed to initialize Death History database!", e);
        }
    }

    /**
     * Copies every value from the player on the calling thread, then queues the insert. The worker
     * thread never touches the player object and stores the state as it was when the event fired.
     */
    public static void logDeath(Player player, String causeOfDeath) {
        if (!LoggingConfig.COMMON.deathHistoryLoggingEnabled.get() || connection == null) return;

        long timestamp = System.currentTimeMillis();
        String uuid = player.m_20148_().toString();
        String name = player.m_7755_().getString();
        String dim = player.m_9236_().m_46472_().m_135782_().toString();
        BlockPos pos = player.m_20183_();
        int xp = player.f_36079_;

        ListTag inventoryTag = new ListTag();
        // Empty stacks are skipped, and each stored item keeps its slot index under Slot. An item
        // in slot 3 comes back as an entry with Slot 3, so the menu can put it back in the same
        // place.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_()) {
                CompoundTag itemTag = new CompoundTag();
                itemTag.m_128405_("Slot", i);
                stack.m_41739_(itemTag);
                inventoryTag.add(itemTag);
            }
        }

        CompoundTag fullInv = new CompoundTag();
        fullInv.m_128365_("Inventory", inventoryTag);
        // The compound is stored as its text form, which getDeathRecord turns back into a tag with
        // TagParser.
        String nbtString = fullInv.toString();

        ASYNC_EXECUTOR.execute(() -> {
            String sql = "INSERT INTO deaths(timestamp, player_uuid, player_name, cause_of_death, dimension, x, y, z, xp_total, inventory_nbt) " +
                         "VALUES(?,?,?,?,?,?,?,?,?,?)";
            // A failed insert is only logged; the death is not retried.
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setLong(1, timestamp);
                pstmt.setString(2, uuid);
                pstmt.setString(3, name);
                pstmt.setString(4, causeOfDeath);
                pstmt.setString(5, dim);
                pstmt.setInt(6, pos.m_123341_());
                pstmt.setInt(7, pos.m_123342_());
                pstmt.setInt(8, pos.m_123343_());
                pstmt.setInt(9, xp);
                pstmt.setString(10, nbtString);
                pstmt.executeUpdate();
                JakesEssentials.LOGGER.info("[JakesEssentials] Successfully logged death for " + name + " (XP: " + xp + ")");
            } catch (Exception e) {
                JakesEssentials.LOGGER.error("[JakesEssentials] Failed to log death!", e);
            }
        });
    }

    /**
     * Looks a record up by id and by case-insensitive name, so an id belonging to another player
     * gives null. A missing connection, no match or any error also gives null, including inventory
     * text that TagParser cannot read.
     */
    public static DeathRecord getDeathRecord(String playerName, int id) {
        if (connection == null) return null;
        String sql = "SELECT * FROM deaths WHERE LOWER(player_name) = LOWER(?) AND id = ?";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, playerName);
            pstmt.setInt(2, id);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    String cause = rs.getString("cause_of_death");
                    int xp = rs.getInt("xp_total");
                    String nbtString = rs.getString("inventory_nbt");
                    CompoundTag nbt = null;
                    if (nbtString != null && !nbtString.isEmpty()) {
                        nbt = TagParser.m_129359_(nbtString);
                    }
                    return new DeathRecord(id, playerName, cause, xp, nbt);
                }
            }
        } catch (Exception e) {
            JakesEssentials.LOGGER.error("[JakesEssentials] Failed to retrieve death record for " + playerName, e);
        }
        return null;
    }

    /**
     * Returns up to limit records, newest first, without inventories. An error is logged and the
     * list built so far is returned, so a failure can yield an empty or partial list.
     */
    public static List<DeathRecord> getDeathsForPlayer(String playerName, int limit) {
        List<DeathRecord> results = new ArrayList<>();
        if (connection == null) return results;

        String sql = "SELECT * FROM deaths WHERE LOWER(player_name) = LOWER(?) ORDER BY timestamp DESC LIMIT ?";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, playerName);
            pstmt.setInt(2, limit);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    int id = rs.getInt("id");
                    String cause = rs.getString("cause_of_death");
                    int xp = rs.getInt("xp_total");
                    // Inventory NBT is not loaded for list entries
                    results.add(new DeathRecord(id, playerName, cause, xp, null));
                }
            }
        } catch (Exception e) {
            JakesEssentials.LOGGER.error("[JakesEssentials] Failed to retrieve death list for " + playerName, e);
        }
        return results;
    }

    public static void purgeOldLogs(int daysOld) {
        if (connection == null) return;
        // The day count is widened to long before multiplying: 30 days is 30 * 86,400,000 =
        // 2,592,000,000 ms, more than an int can hold. The cutoff is fixed when the call is made,
        // not when the queued delete runs.
        long cutoffTimestamp = System.currentTimeMillis() - (daysOld * 24L * 60L * 60L * 1000L);
        ASYNC_EXECUTOR.execute(() -> {
            String sql = "DELETE FROM deaths WHERE timestamp < ?";
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setLong(1, cutoffTimestamp);
                int deleted = pstmt.executeUpdate();
                JakesEssentials.LOGGER.info("[JakesEssentials] Purged {} old death history logs.", deleted);
            } catch (Exception e) {
                JakesEssentials.LOGGER.error("[JakesEssentials] Failed to purge old death logs!", e);
            }
        });
    }

    public static void close() {
        if (connection != null) {
            try {
                ASYNC_EXECUTOR.submit(() -> {}).get(); // waits for the writes queued before the close
                connection.close();
            } catch (Exception e) {
                JakesEssentials.LOGGER.error("[JakesEssentials] Failed to close Death History SQLite connection!", e);
            }
        }
    }

    /**
     * Gives other code the shared connection, which is null until init opens it.
     */
    public static Connection getConnection() {
        return connection;
    }
}
