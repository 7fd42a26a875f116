/*
 * Holds one player warp as a plain record whose public fields Gson reads and writes directly. The
 * no-argument constructor is for Gson. The full constructor stamps the creation time and sets the
 * defaults.
 */
package com.ralrenix.jakesessentials.playerwarps;

import java.util.HashMap;
import java.util.Map;

public class PlayerWarp {
    public String name;
    public String ownerUuid;
    public String ownerName;
    public double x;
    public double y;
    public double z;
    public float yaw;
    public float pitch;
    public String dimension;
    public long createdAt;
    /**
     * Raised by PlayerWarpManager.incrementVisits, which saves after each visit.
     */
    public long visits;
    public boolean isPrivate;
    public String iconItem;
    /** Trusted player UUIDs mapped to player names */
    public Map<String, String> trustedPlayers = new HashMap<>();

    public PlayerWarp() {
        // Default constructor for GSON deserialization
    }

    public PlayerWarp(String name, String ownerUuid, String ownerName, double x, double y, double z, float yaw, float pitch, String dimension) {
        this.name = name;
        this.ownerUuid = ownerUuid;
        this.ownerName = ownerName;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.dimension = dimension;
        // createdAt is in epoch milliseconds. A new warp starts public, with zero visits and an
        // ender pearl icon.
        this.createdAt = System.currentTimeMillis();
        this.visits = 0;
        this.isPrivate = false;
        this.iconItem = "minecraft:ender_pearl"; // Default icon
    }
}
