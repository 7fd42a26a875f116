// Stand-in for Minecraft's BanListEntry: when, by whom, until when and why.
package net.minecraft.server.players;

import java.util.Date;

public abstract class BanListEntry<T> extends StoredUserEntry<T> {
    private final Date created;
    private final String source;
    private final Date expires;
    private final String reason;

    public BanListEntry(T user, Date created, String source, Date expires, String reason) {
        super(user);
        this.created = created == null ? new Date() : created;
        this.source = source == null ? "(Unknown)" : source;
        this.expires = expires;
        this.reason = reason == null ? "Banned by an operator." : reason;
    }

    public Date m_10960_() {
        return created;
    }

    public String m_10959_() {
        return source;
    }

    public Date m_10961_() {
        return expires;
    }

    public String m_10962_() {
        return reason;
    }

    boolean hasExpired() {
        return expires != null && expires.before(new Date());
    }
}
