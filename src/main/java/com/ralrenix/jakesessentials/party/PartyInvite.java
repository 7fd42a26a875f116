/*
 * Records an invite from one player to another to join a named party, stamped with its creation
 * time; isExpired returns true once strictly more than timeoutMs milliseconds have passed.
 */
package com.ralrenix.jakesessentials.party;

import java.util.UUID;

public class PartyInvite {
    public final UUID inviter;
    public final String partyName;
    public final UUID targetPlayer;
    public final long timestamp;

    public PartyInvite(UUID inviter, String partyName, UUID targetPlayer) {
        this.inviter = inviter;
        this.partyName = partyName;
        this.targetPlayer = targetPlayer;
        this.timestamp = System.currentTimeMillis();
    }

    public boolean isExpired(long timeoutMs) {
        return System.currentTimeMillis() - timestamp > timeoutMs;
    }
}
