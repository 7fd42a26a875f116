/*
 * Plain record for one queued chat message: the target UUID, the text and its creation time in
 * epoch milliseconds. The no-argument constructor lets Gson build instances when reading stored
 * JSON.
 */
package com.ralrenix.jakesessentials.marriage;

import java.util.UUID;

public class PendingNotification {

    private UUID targetUuid;
    private String message;
    private long timestamp;

    public PendingNotification() {
    }

    public PendingNotification(UUID targetUuid, String message) {
        this.targetUuid = targetUuid;
        this.message = message;
        this.timestamp = System.currentTimeMillis();
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
