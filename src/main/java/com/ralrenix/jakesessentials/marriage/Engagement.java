/*
 * Records a pending pairing of two players, keeping each one's UUID and display name plus the
 * creation time. Membership and partner lookups compare a given UUID against both slots in order,
 * first then second. The empty constructor leaves every field null or zero, and no setters exist,
 * so values set by the four-argument constructor do not change afterwards.
 */
package com.ralrenix.jakesessentials.marriage;

import java.util.UUID;

/**
 * Represents an active engagement/betrothal between two players
 */
public class Engagement {
    private UUID player1Uuid;
    private String player1Name;
    private UUID player2Uuid;
    private String player2Name;
    /**
     * Milliseconds since the epoch, set at construction; stays 0 when the empty constructor is
     * used.
     */
    private long engagedAtTimestamp;

    public Engagement() {
    }

    public Engagement(UUID player1Uuid, String player1Name, UUID player2Uuid, String player2Name) {
        this.player1Uuid = player1Uuid;
        this.player1Name = player1Name;
        this.player2Uuid = player2Uuid;
        this.player2Name = player2Name;
        this.engagedAtTimestamp = System.currentTimeMillis();
    }

    public UUID getPlayer1Uuid() {
        return player1Uuid;
    }

    public String getPlayer1Name() {
        return player1Name;
    }

    public UUID getPlayer2Uuid() {
        return player2Uuid;
    }

    public String getPlayer2Name() {
        return player2Name;
    }

    public long getEngagedAtTimestamp() {
        return engagedAtTimestamp;
    }

    /**
     * Check if a player is part of this engagement
     */
    public boolean isEngaged(UUID uuid) {
        if (uuid == null) return false;
        return uuid.equals(player1Uuid) || uuid.equals(player2Uuid);
    }

    /**
     * Get the other player in this engagement
     */
    public UUID getPartnerUuid(UUID playerUuid) {
        // Null is returned both for null input and for a UUID matching neither player, so callers
        // cannot tell the two cases apart.
        if (playerUuid == null) return null;
        if (playerUuid.equals(player1Uuid)) return player2Uuid;
        if (playerUuid.equals(player2Uuid)) return player1Uuid;
        return null;
    }

    /**
     * Get the other player's name in this engagement
     */
    public String getPartnerName(UUID playerUuid) {
        if (playerUuid == null) return null;
        if (playerUuid.equals(player1Uuid)) return player2Name;
        if (playerUuid.equals(player2Uuid)) return player1Name;
        return null;
    }
}
