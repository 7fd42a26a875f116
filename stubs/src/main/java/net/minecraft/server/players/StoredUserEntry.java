// Stand-in for Minecraft's StoredUserEntry: one entry of a stored user list.
package net.minecraft.server.players;

public class StoredUserEntry<T> {
    private final T user;

    public StoredUserEntry(T user) {
        this.user = user;
    }

    T getUser() {
        return user;
    }
}
