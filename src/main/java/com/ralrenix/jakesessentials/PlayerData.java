package com.ralrenix.jakesessentials;

import com.google.gson.annotations.SerializedName;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data class for player-specific settings and states, saved as JSON.
 */
public class PlayerData {
    /**
     * A saved home point. Gson uses the no-arg constructor when reading.
     */
    public static class HomeLocation {
        @SerializedName("Name")
        public String name;
        @SerializedName("X")
        public double x;
        @SerializedName("Y")
        public double y;
        @SerializedName("Z")
        public double z;
        @SerializedName("Yaw")
        public float yaw;
        @SerializedName("Pitch")
        public float pitch;
        @SerializedName("Dimension")
        public String dimension;

        public HomeLocation() {
        }

        public HomeLocation(String name, double x, double y, double z, float yaw, float pitch, String dimension) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.dimension = dimension;
        }
    }

    @SerializedName("uuid")
    public String uuid;
    @SerializedName("PlayerName")
    public String playerName;
    /**
     * Epoch milliseconds. A value of 0, or any time already past, means not muted.
     */
    @SerializedName("MutedUntil")
    public long mutedUntil;
    @SerializedName("Nickname")
    public String nickname;
    @SerializedName("PunishmentHistory")
    public List<PunishmentEntry> punishmentHistory;
    @SerializedName("HasJoinedBefore")
    public boolean hasJoinedBefore;
    @SerializedName("Vanished")
    public boolean vanished;
    @SerializedName("FlyEnabled")
    public boolean flyEnabled;
    @SerializedName("FrozenUntil")
    public long frozenUntil;
    @SerializedName("LastOnline")
    public long lastOnline;
    @SerializedName("FirstJoined")
    public long firstJoined;
    @SerializedName("PlayTime")
    public long playTime; // Total playtime
    @SerializedName("LastLoginTime")
    public long lastLoginTime; // Timestamp of last login
    @SerializedName("Homes")
    public Map<String, HomeLocation> homes;

    /**
     * Gson uses this constructor when reading, so the collections start empty. A file that holds
     * null for "Homes" or "PunishmentHistory" still sets the field to null, which is why the
     * getters rebuild them.
     */
    public PlayerData() {
        this.punishmentHistory = new ArrayList<>();
        this.homes = new HashMap<>();
    }

    /**
     * Use this getter rather than the field, since the field can be null after loading.
     */
    public Map<String, HomeLocation> getHomes() {
        if (this.homes == null)
            this.homes = new HashMap<>();
        return this.homes;
    }

    /**
     * A fresh record for a player with no saved file: no nickname, no mute or freeze, and all
     * timestamps 0.
     */
    public PlayerData(String uuid, String playerName) {
        this.uuid = uuid;
        this.playerName = playerName;
        this.nickname = null;
        this.mutedUntil = 0;
        this.punishmentHistory = new ArrayList<>();
        this.hasJoinedBefore = false;
        this.vanished = false;
        this.flyEnabled = false;
        this.frozenUntil = 0;
        this.lastOnline = 0;
        this.firstJoined = 0;
        this.playTime = 0;
        this.lastLoginTime = 0;
        this.homes = new HashMap<>();
    }

    /**
     * Checks if the player is currently muted.
     * 
     * @return true if mutedUntil is in the future.
     */
    public boolean isMuted() {
        // The comparison is strict, so a mute ending exactly now counts as expired.
        return mutedUntil > System.currentTimeMillis();
    }

    /**
     * Gets the remaining mute time in milliseconds.
     * 
     * @return Milliseconds remaining, or 0 if not muted.
     */
    public long getMuteTimeRemaining() {
        // The isMuted check keeps the result non-negative. For example, mutedUntil 10000 ms ahead
        // gives 10000, and one already past gives 0.
        if (!isMuted())
            return 0;
        return mutedUntil - System.currentTimeMillis();
    }

    /**
     * Gets the punishment history, initializing if necessary.
     * 
     * @return List of PunishmentEntry objects.
     */
    public List<PunishmentEntry> getPunishmentHistory() {
        if (punishmentHistory == null) {
            punishmentHistory = new ArrayList<>();
        }
        return punishmentHistory;
    }

    /**
     * Adds a punishment entry to the player's history.
     * 
     * @param action     The type of punishment
     * @param duration   The duration of the punishment
     * @param staffMember The staff member who issued the punishment
     */
    public void addPunishment(String action, String duration, String staffMember) {
        // Stores an empty string as the reason, not null.
        addPunishment(action, duration, "", staffMember);
    }

    /**
     * Adds a punishment entry with reason to the player's history.
     */
    public void addPunishment(String action, String duration, String reason, String staffMember) {
        // dateTime is a readable string in the server's default time zone. Only the numeric
        // timestamp is used by hasWarningInLast.
        String dateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        long timestamp = System.currentTimeMillis();
        getPunishmentHistory().add(new PunishmentEntry(dateTime, action, duration, reason, staffMember, timestamp));
    }

    /**
     * Checks if the player has a warning in the last specified milliseconds.
     */
    public boolean hasWarningInLast(long ms) {
        // Example: ms = 86400000 sets the cutoff to one day ago. Only "Warn" entries, matched
        // ignoring case, with a later timestamp count. Entries loaded without a Timestamp key read
        // as 0 and never match.
        long cutoff = System.currentTimeMillis() - ms;
        for (PunishmentEntry entry : getPunishmentHistory()) {
            if ("Warn".equalsIgnoreCase(entry.action) && entry.timestamp > cutoff) {
                return true;
            }
        }
        return false;
    }

    /**
     * Data class for a punishment history entry.
     */
    public static class PunishmentEntry {
        @SerializedName("DateTime")
        public String dateTime;
        @SerializedName("Action")
        public String action;
        @SerializedName("Duration")
        public String duration;
        @SerializedName("Reason")
        public String reason;
        @SerializedName("StaffMember")
        public String staffMember;
        @SerializedName("Timestamp")
        public long timestamp;

        public PunishmentEntry() {
        }

        /**
         * This overload stamps the entry with the current time, not with a time parsed from
         * dateTime.
         */
        public PunishmentEntry(String dateTime, String action, String duration, String staffMember) {
            this(dateTime, action, duration, "", staffMember, System.currentTimeMillis());
        }

        public PunishmentEntry(String dateTime, String action, String duration, String reason, String staffMember,
                long timestamp) {
            this.dateTime = dateTime;
            this.action = action;
            this.duration = duration;
            this.reason = reason;
            this.staffMember = staffMember;
            this.timestamp = timestamp;
        }
    }
}
