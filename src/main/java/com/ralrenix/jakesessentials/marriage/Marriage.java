package com.ralrenix.jakesessentials.marriage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;

/**
 * Represents a marriage between two players
 */
public class Marriage {
    private String id; // Unique identifier for this marriage (UUID)
    private UUID player1Uuid;
    private String player1Name;
    private UUID player2Uuid;
    private String player2Name;
    private UUID priestUuid; // Player who conducted the wedding
    private String priestName;
    private long marriedAtTimestamp;
    private MarriageLocation home;
    private List<String> sharedChestNbt; // Serialized items from the shared chest

    /**
     * Leaves id null, so getMarriageKey falls back to the player UUID form.
     */
    public Marriage() {
        this.sharedChestNbt = new ArrayList<>();
    }

    public Marriage(UUID player1Uuid, String player1Name, UUID player2Uuid, String player2Name, UUID priestUuid, String priestName) {
        this.id = UUID.randomUUID().toString(); // Generate a unique ID
        this.player1Uuid = player1Uuid;
        this.player1Name = player1Name;
        this.player2Uuid = player2Uuid;
        this.player2Name = player2Name;
        this.priestUuid = priestUuid;
        this.priestName = priestName;
        this.marriedAtTimestamp = System.currentTimeMillis();
        this.sharedChestNbt = new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    /**
     * Gets the key used in the marriages map (uses ID if available, otherwise falls back to player UUIDs)
     */
    public String getMarriageKey() {
        // A blank id counts as missing. The fallback depends on player order, so swapping players
        // gives a different key. Null UUIDs become empty text, so two null players give "_".
        if (id != null && !id.trim().isEmpty()) {
            return id;
        }
        // Fallback when no ID is set
        return (player1Uuid != null ? player1Uuid.toString() : "") + "_" + (player2Uuid != null ? player2Uuid.toString() : "");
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

    public UUID getPriestUuid() {
        return priestUuid;
    }

    public String getPriestName() {
        return priestName;
    }

    public long getMarriedAtTimestamp() {
        return marriedAtTimestamp;
    }

    public MarriageLocation getHome() {
        return home;
    }

    public void setHome(MarriageLocation home) {
        this.home = home;
    }

    /**
     * Check if a player is part of this marriage
     */
    public boolean isPartner(UUID uuid) {
        if (uuid == null) return false;
        return uuid.equals(player1Uuid) || uuid.equals(player2Uuid);
    }

    /**
     * Get the other player in this marriage
     */
    public UUID getPartnerUuid(UUID playerUuid) {
        if (playerUuid == null) return null;
        if (playerUuid.equals(player1Uuid)) return player2Uuid;
        if (playerUuid.equals(player2Uuid)) return player1Uuid;
        return null;
    }

    /**
     * Get the other player's name in this marriage
     */
    public String getPartnerName(UUID playerUuid) {
        if (playerUuid == null) return null;
        if (playerUuid.equals(player1Uuid)) return player2Name;
        if (playerUuid.equals(player2Uuid)) return player1Name;
        return null;
    }

    /**
     * Updates the cached name for a player in this marriage if it matches the given UUID.
     */
    public void updatePlayerNames(UUID playerUuid, String newName) {
        if (player1Uuid != null && player1Uuid.equals(playerUuid)) {
            this.player1Name = newName;
        } else if (player2Uuid != null && player2Uuid.equals(playerUuid)) {
            this.player2Name = newName;
        }
    }

    /**
     * Gets the shared chest NBT list
     */
    public List<String> getSharedChestNbt() {
        // Never returns null. The returned list is the live field, so edits to it change this
        // marriage.
        if (sharedChestNbt == null) {
            sharedChestNbt = new ArrayList<>();
        }
        return sharedChestNbt;
    }

    /**
     * Sets the shared chest NBT list
     */
    public void setSharedChestNbt(List<String> nbtList) {
        // Stored as given. Null is allowed and is read everywhere as an empty chest.
        this.sharedChestNbt = nbtList;
    }

    /**
     * Deserializes all items from the shared chest
     * If a slot fails to deserialize, it is left as an empty ItemStack
     */
    public NonNullList<ItemStack> deserializeChestItems(int size) {
        // Entry i fills slot i. With 30 stored entries and size 27, the last 3 are dropped. With
        // 10 entries, slots 10 to 26 stay empty.
        NonNullList<ItemStack> items = NonNullList.m_122780_(size, ItemStack.f_41583_);
        if (sharedChestNbt != null) {
            for (int i = 0; i < Math.min(sharedChestNbt.size(), size); i++) {
                String tagStr = sharedChestNbt.get(i);
                // Blank strings are the empty-slot marker written by serializeChestItems.
                if (tagStr != null && !tagStr.trim().isEmpty()) {
                    try {
                        CompoundTag tag = TagParser.m_129359_(tagStr);
                        items.set(i, ItemStack.m_41712_(tag));
                    } catch (Exception ignored) {
                        // If parsing fails, explicitly set the slot to EMPTY
                        items.set(i, ItemStack.f_41583_);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Serializes all items from the shared chest
     */
    public void serializeChestItems(NonNullList<ItemStack> items) {
        // Empty stacks are kept as "" rather than skipped, so list positions stay aligned with
        // slot numbers on reload.
        this.sharedChestNbt = new ArrayList<>();
        for (ItemStack item : items) {
            if (item.m_41619_()) {
                this.sharedChestNbt.add("");
            } else {
                CompoundTag tag = new CompoundTag();
                item.m_41739_(tag);
                this.sharedChestNbt.add(tag.toString());
            }
        }
    }

    /**
     * Checks if the shared chest has any non-empty items
     */
    public boolean isChestEmpty() {
        // Each entry is parsed instead of just checked for text, so entries that fail to parse or
        // decode to an empty stack count as empty.
        if (sharedChestNbt == null || sharedChestNbt.isEmpty()) return true;
        for (String nbtStr : sharedChestNbt) {
            if (nbtStr != null && !nbtStr.trim().isEmpty()) {
                try {
                    CompoundTag tag = TagParser.m_129359_(nbtStr);
                    ItemStack stack = ItemStack.m_41712_(tag);
                    if (!stack.m_41619_()) {
                        return false;
                    }
                } catch (Exception ignored) {}
            }
        }
        return true;
    }

    /**
     * Represents a location in the world
     */
    public static class MarriageLocation {
        private String dimension;
        private double x;
        private double y;
        private double z;
        private float yaw;
        private float pitch;

        public MarriageLocation() {
        }

        public MarriageLocation(String dimension, double x, double y, double z, float yaw, float pitch) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
        }

        public String getDimension() {
            return dimension;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public double getZ() {
            return z;
        }

        public float getYaw() {
            return yaw;
        }

        public float getPitch() {
            return pitch;
        }
    }
}
