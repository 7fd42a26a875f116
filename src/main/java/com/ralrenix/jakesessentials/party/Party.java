/*
 * Holds one party's name, leader and member UUIDs, with Gson keys used when it is saved or loaded.
 * The constructor and setLeader both make sure the leader is also in the member list. getMembers
 * replaces a null list with an empty one, so callers never see null.
 */
package com.ralrenix.jakesessentials.party;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Party {
    @SerializedName("Name")
    public String name;
    @SerializedName("Leader")
    public UUID leader;
    @SerializedName("Members")
    public List<UUID> members = new ArrayList<>();

    public Party() {
    }

    public Party(String name, UUID leader) {
        this.name = name;
        this.leader = leader;
        this.members.add(leader);
    }

    public String getName() {
        return name;
    }

    public UUID getLeader() {
        return leader;
    }

    public void setLeader(UUID leader) {
        this.leader = leader;
        if (members == null) members = new ArrayList<>();
        if (!members.contains(leader)) {
            members.add(leader);
        }
    }

    public List<UUID> getMembers() {
        if (members == null) {
            members = new ArrayList<>();
        }
        return members;
    }

    public boolean isLeader(UUID uuid) {
        return leader != null && leader.equals(uuid);
    }

    public boolean containsMember(UUID uuid) {
        return getMembers().contains(uuid);
    }

    public boolean addMember(UUID uuid) {
        if (!containsMember(uuid)) {
            getMembers().add(uuid);
            return true;
        }
        return false;
    }

    /**
     * Example: members are [A, B, C] and the leader is A. removeMember(A) leaves [B, C] and makes
     * B, the first remaining member, the leader. Removing the last member sets the leader to null.
     * An absent uuid returns false and changes nothing.
     */
    public boolean removeMember(UUID uuid) {
        boolean removed = getMembers().remove(uuid);
        if (removed && isLeader(uuid)) {
            if (!members.isEmpty()) {
                setLeader(members.get(0));
            } else {
                leader = null;
            }
        }
        return removed;
    }
}
