package com.ralrenix.jakesessentials.marriage;

import java.util.UUID;

/**
 * A pending marriage proposal, kept in memory only and keyed by the target's UUID.
 */
public class Proposal {
    /**
     * Nothing in the config or messages sets a length, so a proposal is answerable for 5 minutes.
     */
    private static final long EXPIRY_MS = 5 * 60 * 1000L;

    private final UUID senderUuid;
    private final String senderName;
    private final UUID targetUuid;
    private final String targetName;
    private final long timestamp;

    public Proposal(UUID senderUuid, String senderName, UUID targetUuid, String targetName) {
        this.senderUuid = senderUuid;
        this.senderName = senderName;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        // Creation time in epoch milliseconds.
        this.timestamp = System.currentTimeMillis();
    }

    public UUID getSenderUuid() {
        return senderUuid;
    }

    public String getSenderName() {
        return senderName;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    public String getTargetName() {
        return targetName;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - timestamp > EXPIRY_MS;
    }
}
